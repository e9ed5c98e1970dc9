/*
 * Builds the transfer list for a group chat's two pictures, an avatar and an image. Locally, each
 * sits under the group's filed-uid directory; remotely, it is stored as "<uid>/profile/avatar" or
 * "<uid>/profile/image" in a fixed bucket. For download, it prepares both local target files,
 * creating them if needed, and always yields two entries. For upload, it includes only pictures
 * that already exist locally, so the list can hold zero, one or two entries. The list is built on
 * the AsyncTask thread pool and handed over on the main handler, and transfers are identified by
 * the conversation's group id.
 */
package com.zalrebex.project.core.services.aws;

import android.os.AsyncTask;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupChatFileTransferServiceImpl extends ZangiFileTransferServiceImpl<Conversation, Long> {

  private String getGroupAvatarPath(Conversation item) {
    // The path is built by string concatenation, so it matches the File-based download path only
    // when the group chat directory string ends with a separator. Returns null when no avatar file
    // exists yet.
    String catPath = PathManager.INSTANCE.getGROUP_CHAT_DIR() + item.getZangiGroup().getFiledUid()+ "/avatar.png";
    File file = new File(catPath);
    if(file.exists()){
      return catPath;
    }
    return null;
  }

  private String getGroupAvatarPathForDownload(Conversation item) {
    File groupDir = new File(PathManager.INSTANCE.getGROUP_CHAT_DIR(),item.getZangiGroup().getFiledUid());
    if(!groupDir.exists()){
      groupDir.mkdirs();
    }
    File avatar = new File(groupDir,"avatar.png");
    if(!avatar.exists()){
      // An empty placeholder file is created so the download has an existing target; a failure
      // here is only printed, and the path is still returned.
      try {
        avatar.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return avatar.getAbsolutePath();
  }

  private String getGroupImagePath(Conversation item) {
    String catPath = PathManager.INSTANCE.getGROUP_CHAT_DIR() + item.getZangiGroup().getFiledUid()+ "/image.png";
    File file = new File(catPath);
    if(file.exists()){
      return catPath;
    }
    return null;
  }

  private String getGroupImagePathForDownload(Conversation item) {
    File groupDir = new File(PathManager.INSTANCE.getGROUP_CHAT_DIR(),item.getZangiGroup().getFiledUid());
    if(!groupDir.exists()){
      groupDir.mkdirs();
    }
    File avatar = new File(groupDir, "image.png");
    if(!avatar.exists()){
      try {
        avatar.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return avatar.getAbsolutePath();
  }


  @Override
  public void fetchTransferInfo(final Conversation _Conversation, final boolean _isDownload, final IZangiFileTransferService.FetchTransferListener fetchTransferListener) {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        List<FileTransferInfo> list = new ArrayList<>();
        if (_isDownload) {
          // For group uid "g1", this entry downloads key "g1/profile/avatar" into "<group chat
          // dir>/g1/avatar.png".
          String amazonFilePath = _Conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
          String filePath = getGroupAvatarPathForDownload(_Conversation);
          File file = new File(filePath);
          FileTransferInfo _transferInfo = new FileTransferInfo();
          _transferInfo.setBucket("upcogroupfiletransfer");
          _transferInfo.setAmazonBucketName("upcogroupfiletransfer");
          _transferInfo.setAmazonFilePath(amazonFilePath);
          _transferInfo.setKey(amazonFilePath);
          _transferInfo.setFile(file);
          _transferInfo.setDeleteAfterDownload(false);
          list.add(_transferInfo);
          // The image entry reuses the same bucket and differs only in key suffix and local file
          // name.
          amazonFilePath = _Conversation.getZangiGroup().getFiledUid() + "/profile/image";
          filePath = getGroupImagePathForDownload(_Conversation);
          File image = new File(filePath);
          FileTransferInfo _transferInfoImage = new FileTransferInfo();
          _transferInfoImage.setBucket("upcogroupfiletransfer");
          _transferInfoImage.setAmazonBucketName("upcogroupfiletransfer");
          _transferInfoImage.setAmazonFilePath(amazonFilePath);
          _transferInfoImage.setKey(amazonFilePath);
          _transferInfoImage.setFile(image);
          _transferInfoImage.setDeleteAfterDownload(false);
          list.add(_transferInfoImage);
        } else {
          Log.i(TAG, "uploading group avatars");
          String amazonPathAvatar = _Conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
          String amazonPathImage = _Conversation.getZangiGroup().getFiledUid() + "/profile/image";
          String groupAvatarPath = getGroupAvatarPath(_Conversation);
          // A missing local avatar only logs an error, so the image can still be uploaded on its
          // own.
          if (groupAvatarPath != null) {
            FileTransferInfo _transferInfo = new FileTransferInfo();
            _transferInfo.setBucket("upcogroupfiletransfer");
            _transferInfo.setAmazonBucketName("upcogroupfiletransfer");
            _transferInfo.setAmazonFilePath(amazonPathAvatar);
            _transferInfo.setKey(amazonPathAvatar);
            _transferInfo.setFile(new File(groupAvatarPath));
            _transferInfo.setDeleteAfterDownload(false);
            list.add(_transferInfo);
          } else {
            Log.e(TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
          }
          String groupImagePath = getGroupImagePath(_Conversation);
          if (groupImagePath != null) {
            FileTransferInfo _transferInfo = new FileTransferInfo();
            _transferInfo.setBucket("upcogroupfiletransfer");
            _transferInfo.setAmazonBucketName("upcogroupfiletransfer");
            _transferInfo.setKey(amazonPathImage);
            _transferInfo.setAmazonFilePath(amazonPathImage);
            _transferInfo.setFile(new File(groupImagePath));
            _transferInfo.setDeleteAfterDownload(false);
            list.add(_transferInfo);
          } else {
            Log.e(TAG, "NO GROUP image FOUND TO UPLOAD");
          }
        }
        // The listener is called on the main thread, never on the worker that built the list.
        MainApplication.Companion.getMainHandler().post(() -> fetchTransferListener.onComplete(list));
      }
    });

  }
  
  @Override
  public Long getId(Conversation _obj) {
    // The conversation's group id keys this transfer type, matching the Long type parameter.
    return _obj.getGroupId();
  }
  
}
