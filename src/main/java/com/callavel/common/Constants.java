package com.callavel.common;

import java.io.File;

/**
 * 公共常量
 */
public class Constants {
	// 文件名分隔符，"\\"表示Windows
	public static final String SEPARATOR = File.separator;
}
