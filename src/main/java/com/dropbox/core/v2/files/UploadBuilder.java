/*
 * Collects upload options in a CommitInfo.Builder shared with the caller. Each withMode call
 * changes that builder and returns this builder, so calls chain. start() builds the CommitInfo
 * once, passes it to the files client's upload call and returns the UploadUploader that the call
 * gives back.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxUploadStyleBuilder;

public class UploadBuilder extends DbxUploadStyleBuilder<FileMetadata, UploadError, UploadErrorException> {
  private final DbxUserFilesRequests _client;
  private final CommitInfo.Builder _builder;
  
  /**
   * Both arguments are required. A null one fails here with a NullPointerException naming the
   * parameter, before any option can be set.
   */
  UploadBuilder(DbxUserFilesRequests _client, CommitInfo.Builder _builder) {
    if(_client == null) throw new NullPointerException("_client");
    this._client = _client;
    
    if(_builder == null) throw new NullPointerException("_builder");
    this._builder = _builder;
  }
  
  public UploadBuilder withMode(WriteMode value) {
    this._builder.withMode(value);
    return this;
  }
  
  @Override
  public UploadUploader start() throws UploadErrorException, DbxException {
    // The CommitInfo is built only at this point, so it carries every withMode value set before
    // start().
    CommitInfo arg = _builder.build();
    return _client.upload(arg);
  }
  
  
}
