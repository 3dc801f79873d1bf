/*
 * Lets Glide load images straight from Firebase Storage references. For each reference the loader
 * returns a fetcher that downloads the file as a stream. loadData blocks until the download task
 * yields its stream, cleanup closes that stream, and cancel stops a download still in progress.
 * getId supplies the reference's path, which Glide uses as the cache key.
 */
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

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

  @Override
  public DataFetcher<InputStream> getResourceFetcher(StorageReference model, int width, int height) {
    return new FirebaseStorageFetcher(model);
  }

  private class FirebaseStorageFetcher implements DataFetcher {

    private StorageReference ref;
    private StreamDownloadTask streamTask;
    private InputStream inputStream;

    @Override public Object loadData(Priority priority) throws Exception {
      return openStream(priority);
    }

    /**
     * @param ref FirebaseStorage reference to an image
     */
    FirebaseStorageFetcher(StorageReference ref) {
      this.ref = ref;
    }

    public InputStream openStream(Priority priority) throws Exception {
      streamTask = ref.getStream();
      // Tasks.await blocks the calling thread until the download task completes and rethrows a
      // failure as an exception to Glide. It must not be called on the main thread.
      inputStream = Tasks.await(streamTask).getStream();
      return inputStream;
    }

    @Override
    public void cleanup() {
      if (inputStream != null) {
        try {
          inputStream.close();
          // inputStream keeps its value if close throws.
          inputStream = null;
        } catch (IOException e) {
          Log.w("FirebaseImageLoader", "Could not close stream", e);
        }
      }
    }

    @Override
    public String getId() {
      return ref.getPath();
    }

    @Override
    public void cancel() {
      if (streamTask != null && streamTask.isInProgress()) {
        streamTask.cancel();
      }
    }

  }

}
