package com.firebase.ui.storage.images;

import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StreamDownloadTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide load images straight from a FirebaseStorage reference. The requested width and height
 * are ignored.
 */
public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

  @Override
  public DataFetcher<InputStream> getResourceFetcher(StorageReference model, int width, int height) {
    return new a_3(model);
  }

  private class a_3 implements DataFetcher {

    private StorageReference b;
    private StreamDownloadTask c;
    private InputStream d;

    @Override public Object loadData(Priority priority) throws Exception {
      return b(priority);
    }

    /**
     * @param ref FirebaseStorage reference to an image
     */
    a_3(StorageReference ref) {
      this.b = ref;
    }

    public InputStream b(Priority priority) throws Exception {
      c = b.getStream();
      // Tasks.await blocks until the stream opens, so this must run off the main thread.
      d = Tasks.await(c).getStream();
      return d;
    }

    @Override
    public void cleanup() {
      if (d != null) {
        try {
          d.close();
          // d keeps its value if close throws.
          d = null;
        } catch (IOException e) {
          Log.w("FirebaseImageLoader", "Could not close stream", e);
        }
      }
    }

    @Override
    public String getId() {
      // The storage path is the cache key, so each path maps to one cached image.
      return b.getPath();
    }

    @Override
    public void cancel() {
      // Only a download that is still running gets cancelled.
      if (c != null && c.isInProgress()) {
        c.cancel();
      }
    }

  }

}
