package com.zenvabex.framework.http;

/**
 * Base of every response bean that FFNetWork parses with fastjson.
 */
public class FFBaseBean {
}
