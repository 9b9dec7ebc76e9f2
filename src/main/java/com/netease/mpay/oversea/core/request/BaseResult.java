package com.netease.mpay.oversea.core.request;

/**
 * Base of the parsed server answers.
 */
public class BaseResult {
}
