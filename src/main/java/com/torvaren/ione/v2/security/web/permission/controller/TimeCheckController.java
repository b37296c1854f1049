/*
 * Checks that a millisecond timestamp string is numeric and lies strictly within a window around
 * the server clock. The window width comes from ResourceFilterUtil.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.web.util.ResourceFilterUtil;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这个接口用来校验请求时的时间戳.
 *
 */

@Audit(module = "时间戳检查", noLogin = BoolType.TRUE)
public class TimeCheckController {

  /**
   * 时间戳长度
   */
  private static final int DIGITS_OF_LONG = 19;
  private static final Logger LOGGER = LoggerFactory.getLogger(TimeCheckController.class);

  @Audit(type = AuditType.READ, name = "时间戳是否有效")
  public Boolean isTimeStampValid(String ts) {
    // A null or empty ts throws IllegalArgumentException.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(ts), "{timeStamp} can not be empty !");

    // isNumeric rejects signs and dots, so negative values fail. Capping the length at 18 digits
    // keeps parseLong from overflowing: 999999999999999999 fits in a long.
    if (!StringUtils.isNumeric(ts) || ts.length() >= DIGITS_OF_LONG) {
      return false;
    }
    long timeStamp = Long.parseLong(ts);
    long currentTimeStamp = System.currentTimeMillis();
    long timeScope = ResourceFilterUtil.getTimeScopeInMilliseconds();
    // Both bounds are exclusive. With a scope of 300000 and a current time of 1000000000, only
    // values from 999700001 to 1000299999 pass.
    if (timeStamp >= currentTimeStamp + timeScope
        || timeStamp <= currentTimeStamp - timeScope) {
      LOGGER.error("Invalid timestamp : {}", timeStamp);
      return false;
    }
    return true;
  }
}
