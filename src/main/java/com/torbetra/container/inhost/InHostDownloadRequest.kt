/*
 * Holds the fields of an in-host download request, each defaulting to empty, zero or false.
 */
package com.torbetra.container.inhost

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class InHostDownloadRequest : Record {
  @Field var appId: String = ""
  @Field var token: String = ""
  @Field var operationId: String = ""
  @Field var url: String = ""
  @Field var fileName: String = ""
  @Field var contentId: String = ""
  @Field var md5: String = ""
  /**
   * Stored as Double, unlike the other fields.
   */
  @Field var expectedBytes: Double = 0.0
  @Field var open: Boolean = false
  @Field var sourceJson: String = ""
}
