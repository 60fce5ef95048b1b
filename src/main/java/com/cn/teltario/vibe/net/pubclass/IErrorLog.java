package com.cn.teltario.vibe.net.pubclass;

import com.cn.teltario.vibe.net.http.HttpResponser;

/**
 * 错误日志上传的接口
 */
public interface IErrorLog {
	/**
	 * 上传错误日志
	 * @param vibeUrl url
	 * @param responser 返回
	 */
	void sendErrorLog(String vibeUrl,HttpResponser responser);
	/**
	 * 获取错误日志数据
	 * @param vibeUrl url
	 * @param responser 返回
	 * @return 错误日志数据
	 */
	String getErrorData(String vibeUrl,HttpResponser responser);
}
