/*
 * Mutable holder describing one transfer: remote bucket name and path, a bucket and key pair, the
 * local file and a delete-after-download flag. The fetchTransferInfo implementations set bucket
 * and bucket name to the same value, and usually set key and remote path to the same value too. In
 * the profile stored-path case, key and remote path differ.
 */
package com.zalrebex.project.core.services.aws;

import java.io.File;

public class FileTransferInfo {
  
  private String amazonBucketName;
  private String amazonFilePath;
  private String mBucket;
  private File mFile;
  private String mKey;
  private boolean mdeleteAfterDownload = false;
  
  public String getAmazonBucketName() {
    return amazonBucketName;
  }

  public String getAmazonFilePath() {
    return amazonFilePath;
  }

  public String getBucket() {
    return mBucket;
  }
  
  public File getFile() {
    return mFile;
  }
  
  public String getKey() {
    return mKey;
  }
  
  public boolean isDeleteAfterDownload() {
    return mdeleteAfterDownload;
  }
  
  public void setAmazonBucketName(String amazonBucketName) {
    this.amazonBucketName = amazonBucketName;
  }


  public void setAmazonFilePath(String amazonFilePath) {
    this.amazonFilePath = amazonFilePath;
  }

  public void setBucket(String _bucket) {
    mBucket = _bucket;
  }
  
  public void setDeleteAfterDownload(boolean _deleteAfterDownload) {
    mdeleteAfterDownload = _deleteAfterDownload;
  }
  
  public void setFile(File _file) {
    mFile = _file;
  }
  
  public void setKey(String _key) {
    mKey = _key;
  }
}
