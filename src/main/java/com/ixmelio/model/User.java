/*
 * Member with a random code whose parity encodes gender, odd for female and even for male, plus
 * the Gender ordinal. isFemale and isMale read the code, not the gender field.
 */
package com.ixmelio.model;

import com.google.firebase.database.Exclude;

import java.util.Random;

public class User extends Member {

    public static final int GENDER_MIN_VALUE = 1000;
    private static final int GENDER_MAX_VALUE = 2000;
    private int code;
    private int gender;

    public User() {
    }

    public User(String displayName, Gender gender) {
        super(displayName);
        code = getRandomGenderCode(gender);
        // Stores the ordinal, so reordering Gender would change the stored numbers.
        this.gender = gender.ordinal();
    }

    public int getGender() { return gender; }

    public int getCode() {
        return code;
    }

    @Exclude
    public boolean isMale() {
        return !isFemale();
    }

    @Exclude
    public boolean isFemale() {
        return code % 2 != 0;
    }

    public static enum Gender {
        MALE,
        FEMALE
    }

    private static int getRandomGenderCode(Gender gender) {
        // nextInt(1000) + 1000 gives 1000 to 1999. An even draw is bumped to odd, giving 1001 to
        // 1999, and a male is then bumped to even, giving 1002 to 2000. Example: a draw of 1500
        // yields 1501 for female and 1502 for male.
        int code = new Random().nextInt(GENDER_MAX_VALUE - GENDER_MIN_VALUE) + GENDER_MIN_VALUE;
        // Assuming even numbers as males
        if (code % 2 == 0) {
            //currently even
            ++code;
        }
        if (gender != Gender.FEMALE) {
            //male, incr by 1 to make even
            ++code;
        }
        return code;
    }
}
