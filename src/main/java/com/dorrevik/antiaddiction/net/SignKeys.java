/*
 * Field annotation kept at run time, so its ordered array of key names can be read by reflection.
 */
package com.dorrevik.antiaddiction.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>接口签名键名，按顺序追加在公共参数之后</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SignKeys {
    String[] value();
}
