/*
 * Builds the transfer list for a contact profile's small avatar and original image, keyed by the
 * profile's key. Download entries go into a per-key folder under the profile image directory. They
 * use either a fixed bucket with the remote paths as both key and local name, or a bucket and path
 * parsed from the profile's stored path. Upload entries read the files already in storage. Each
 * picture is included only when its remote path is set, and the avatar always precedes the image.
 * Work runs on the AsyncTask thread pool, and the listener, when non-null, is called on the main
 * handler.
 */
package com.zalrebex.project.core.services.aws;

import android.os.AsyncTask;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileTransferServiceImpl extends ZangiFileTransferServiceImpl<Profile, String> {
  
  
  /**
   * Returns the local download target, or null when the storage folders cannot be used. The file
   * name comes from the remote path plus ".png", while the created folder comes from the number,
   * so the two line up only when the remote path starts with that folder. Both must resolve inside
   * the profile image directory, or an IOException is thrown.
   */
  private File createAndGetFileAndDirs(String _remotePath, String _number) throws IOException {
    if (ZangiFileUtils.checkFoldersExisting()) {
      File file = null;
      String fileToUpload = PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + _remotePath + ".png";
      String filePathStr = PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + _number + "/";

      file = (new File(fileToUpload));
      File existFolder = new File(filePathStr);

      File profileDir = new File(PathManager.INSTANCE.getPROFILE_IMAGE_DIR());
      // Canonical paths resolve ".." segments, so a remote path such as "../x" lands outside the
      // directory and is rejected here before any file is created.
      if (!isInsideDir(profileDir, file) || !isInsideDir(profileDir, existFolder)) {
        throw new IOException("Profile image path is outside of the profile image directory");
      }

      if (!existFolder.exists()) {
        boolean isdirectorycreated = existFolder.mkdirs();
        Log.d(TAG, "createAndGetFileAndDirs isdirectorycreated = " + isdirectorycreated);
      }

      // createNewFile returns false when the file already exists; opening a FileOutputStream on it
      // then truncates it to zero length before it is closed.
      boolean status = file.createNewFile();
      if (!status) {
        BufferedOutputStream out = null;
    
        try {
          out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (Exception e) {
          Log.e(TAG, "downloadProfileImageFromAmazon Exception = " + e.toString());
        } finally {
          if (out != null) {
            out.close();
          }
        }
      }
      return file;
    }else {
      Log.e(TAG, "CAN NOT ACCESS STORAGE");
    }
    return null;
  }

  
  private static boolean isInsideDir(File _dir, File _file) throws IOException {
    String dirPath = _dir.getCanonicalPath();
    String filePath = _file.getCanonicalPath();
    // Appending the separator stops a sibling such as "/data/profile2" from passing as inside
    // "/data/profile"; the directory itself also counts as inside.
    String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }

  @Override
  public void fetchTransferInfo(final Profile _obj,final boolean _isDownload, final IZangiFileTransferService.FetchTransferListener fetchTransferListener) {
    // Exceptions thrown while submitting the task are caught below and ignored, so in that case
    // the listener never hears back.
    try {
      AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
        @Override
        public void run() {
          List<FileTransferInfo> list = new ArrayList<>();

          if (_isDownload) {
            try {
              String amazonBucketName = "";
              String amazonPath = "";
              if (_obj.getPath() == null || _obj.getPath().isEmpty()){
                if (_obj.getSmallImageAwsRemotePath() != null) {
                  // For example, remote path "k1/avatar" with key "k1" gives the local file
                  // "<profile image dir>k1/avatar.png" inside the folder "<profile image dir>k1/".
                  File filePath = createAndGetFileAndDirs(_obj.getSmallImageAwsRemotePath(), _obj.getKey());
                  FileTransferInfo transferInfoAvatar = new FileTransferInfo();
                  transferInfoAvatar.setBucket("upcoprofile");
                  transferInfoAvatar.setAmazonBucketName("upcoprofile");
                  transferInfoAvatar.setKey(_obj.getSmallImageAwsRemotePath());
                  transferInfoAvatar.setFile(filePath);
                  transferInfoAvatar.setDeleteAfterDownload(false);
                  transferInfoAvatar.setAmazonFilePath(_obj.getSmallImageAwsRemotePath());
                  list.add(transferInfoAvatar);
                }

                if (_obj.getOriginalImageAwsRemotePath() != null) {
                  File file = createAndGetFileAndDirs(_obj.getOriginalImageAwsRemotePath(), _obj.getKey());
                  FileTransferInfo transferInfoImage = new FileTransferInfo();
                  transferInfoImage.setBucket("upcoprofile");
                  transferInfoImage.setAmazonBucketName("upcoprofile");
                  transferInfoImage.setKey(_obj.getOriginalImageAwsRemotePath());
                  transferInfoImage.setFile(file);
                  transferInfoImage.setAmazonFilePath(_obj.getOriginalImageAwsRemotePath());
                  transferInfoImage.setDeleteAfterDownload(false);
                  list.add(transferInfoImage);
                }
              }else {
                // path holds "<bucket>*<remote path>"
                String path = _obj.getPath();
                // Splits at the first "*": "b1*x/y" gives bucket "b1" and path "x/y"; without a
                // "*", both stay empty strings.
                if (path.contains("*")) {
                  amazonBucketName = path.substring(0,path.indexOf("*"));
                  amazonPath = path.substring(path.indexOf("*") + 1);
                }
                if (_obj.getSmallImageAwsRemotePath() != null) {
                  // Here the local name comes from the profile key, for example "k1/avatar.png",
                  // not from the remote path. The transfer key is still the small-image remote
                  // path, while the remote path is the parsed one.
                  String awsKey = _obj.getKey() + "/avatar";
                  File filePath = createAndGetFileAndDirs(awsKey, _obj.getKey());
                  FileTransferInfo transferInfoAvatar = new FileTransferInfo();
                  transferInfoAvatar.setBucket(amazonBucketName);
                  transferInfoAvatar.setAmazonBucketName(amazonBucketName);
                  transferInfoAvatar.setKey(_obj.getSmallImageAwsRemotePath());
                  transferInfoAvatar.setFile(filePath);
                  transferInfoAvatar.setDeleteAfterDownload(false);
                  transferInfoAvatar.setAmazonFilePath(amazonPath);
                  list.add(transferInfoAvatar);
                }

                // The image entry shares the parsed bucket and path with the avatar and differs
                // only in key and local file.
                if (_obj.getOriginalImageAwsRemotePath() != null) {
                  String picPath = _obj.getKey() + "/image";
                  File file = createAndGetFileAndDirs(picPath, _obj.getKey());
                  FileTransferInfo transferInfoImage = new FileTransferInfo();
                  transferInfoImage.setBucket(amazonBucketName);
                  transferInfoImage.setAmazonBucketName(amazonBucketName);
                  transferInfoImage.setKey(_obj.getOriginalImageAwsRemotePath());
                  transferInfoImage.setFile(file);
                  transferInfoImage.setAmazonFilePath(amazonPath);
                  transferInfoImage.setDeleteAfterDownload(false);
                  list.add(transferInfoImage);
                }
              }
            } catch (Exception e) {
              // Any exception ends the download branch early; entries already added stay in the
              // list and are still delivered.
              Log.e(TAG, "fetchTransferInfo Exception = " + e.toString() + " getKey = " + _obj.getKey() + " getSmallImageAwsRemotePath = " + _obj.getSmallImageAwsRemotePath() + " getOriginalImageAwsRemotePath = " + _obj.getOriginalImageAwsRemotePath());
            }
          } else {
            // Upload takes the storage paths from the profile as they are and does not check
            // whether those files exist.
            if (_obj.getSmallImageAwsRemotePath() != null) {
              File filePath = new File(_obj.getSmallFilePathInStorage());
              FileTransferInfo transferInfoAvatar = new FileTransferInfo();
              transferInfoAvatar.setBucket("upcoprofile");
              transferInfoAvatar.setAmazonBucketName("upcoprofile");
              transferInfoAvatar.setKey(_obj.getSmallImageAwsRemotePath());
              transferInfoAvatar.setFile(filePath);
              transferInfoAvatar.setAmazonFilePath(_obj.getSmallImageAwsRemotePath());
              transferInfoAvatar.setDeleteAfterDownload(false);
              list.add(transferInfoAvatar);
            }

            if (_obj.getOriginalImageAwsRemotePath() != null) {
              File file = new File(_obj.getOriginalFilePathInStorage());
              FileTransferInfo transferInfoImage = new FileTransferInfo();
              transferInfoImage.setBucket("upcoprofile");
              transferInfoImage.setAmazonBucketName("upcoprofile");
              transferInfoImage.setKey(_obj.getOriginalImageAwsRemotePath());
              transferInfoImage.setAmazonFilePath(_obj.getOriginalImageAwsRemotePath());
              transferInfoImage.setFile(file);
              transferInfoImage.setDeleteAfterDownload(false);
              list.add(transferInfoImage);
            }
          }
          if(fetchTransferListener != null) {
            MainApplication.Companion.getMainHandler().post(() -> fetchTransferListener.onComplete(list));
          }
        }
      });
    } catch (Exception ignore) {
    
    }

  }
  
  @Override
  public String getId(Profile _obj) {
    // The profile key both names the local folder and identifies the transfer.
    return _obj.getKey();
  }
  
}
