/*
 * Relays events from one transfer to two listeners: the callback given at construction and any
 * listener registered for the same transfer id in the owning ZangiFileTransferServiceImpl map.
 * Every forward runs on a per-instance single-thread executor, so callbacks arrive off the
 * caller's thread but in submission order. A completed transfer whose id is in the service's
 * canceled set is reported as a failure, and both completion paths drop the map entry.
 */
package com.zalrebex.project.core.services.aws;

import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AwsTransferListener implements AwsEventCallback {

  private static final String TAG = AwsTransferListener.class.getCanonicalName();
  private AwsEventCallback mAwsEventCallback;
  private ZangiFileTransferServiceImpl mZangiFileTransferService;
  private boolean mDeleteAfterDownload;
  /**
   * There is one executor per listener instance, so ordering holds only among the events of this
   * instance.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();
  private int id = 0;


  AwsTransferListener(ZangiFileTransferServiceImpl _zangiFileTransferService, AwsEventCallback _awsEventCallback, boolean _deleteAfterDownload, int id) {
    super();
    mAwsEventCallback = _awsEventCallback;
    mZangiFileTransferService = _zangiFileTransferService;
    mDeleteAfterDownload = _deleteAfterDownload;
    this.id = id;
    // Field initializers, including the executor, run before this body, so the creation event can
    // already be queued here.
    onCreateId(id);
  }
  
  @Override
  public void onProgress(final int _id, final long _progress) {
      executor.execute(() -> {
        AwsEventCallback currentListener = mZangiFileTransferService.getTransferListenerFromMap(_id);
        if(currentListener !=null) {
          currentListener.onProgress(_id, _progress);
        }
      });
      executor.execute(() -> {
        if (mAwsEventCallback != null) {
          mAwsEventCallback.onProgress(_id, _progress);
        }
      });
  }
  
  @Override
  public void onLowMemory(int _id) {
  }
  
  @Override
  public void onError(int _id, Object _obj) {
    executor.execute(() -> {
      if (mAwsEventCallback != null) {
        mAwsEventCallback.onFailed(_id);
      }
    });
  }
  
  @Override
  public void onComplete(final int _id, final String _filePath) {
    // A canceled transfer that still finishes is turned into onFailed for both listeners instead
    // of onComplete.
    if(mZangiFileTransferService.canceledTransferId.contains(_id)){
      onFailed(_id);
      executor.execute(() -> mZangiFileTransferService.removeTransferListenerFromMap(_id));
      return;
    }
    // Looked up now, on the calling thread, because the map entry is removed right after the task
    // is queued; a lookup inside the task could run after the removal and find nothing.
    final AwsEventCallback awsEventCallback = mZangiFileTransferService.getTransferListenerFromMap(_id);
    executor.execute(() ->{
      if (mAwsEventCallback != null) {
        mAwsEventCallback.onComplete(_id, _filePath);
      }
      if (awsEventCallback != null) {
        awsEventCallback.onComplete(_id, _filePath);
      }
    });
    mZangiFileTransferService.removeTransferListenerFromMap(_id);
  }
  
  @Override
  public void onCreateId(final int id) {
    executor.execute(()->{
      if(mAwsEventCallback != null) {
        mAwsEventCallback.onCreateId(id);
      }
    });
  }

  @Override
  public void onFailed(final int _id) {
    executor.execute(()->{
        AwsEventCallback transferListenerFromMap = mZangiFileTransferService.getTransferListenerFromMap(_id);

        if(transferListenerFromMap!=null){
          transferListenerFromMap.onFailed(_id);
        }

        if(mAwsEventCallback != null) {
          mAwsEventCallback.onFailed(_id);
        }
    });
  }

  @Override
  public void onFetchFailed() {
    executor.execute(()->{
      if(mAwsEventCallback != null) {
        // Uses the id stored at construction, since this callback carries none.
        mAwsEventCallback.onFailed(id);
      }
    });
  }
}
