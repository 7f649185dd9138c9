package com.talrinor.rediscluster.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Key 注解定义
 */
@Retention(RetentionPolicy.RUNTIME)@Target(ElementType.PARAMETER)
public @interface Key {
}
