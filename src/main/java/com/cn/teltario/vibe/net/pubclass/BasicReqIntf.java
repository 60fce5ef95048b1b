/*
 * Turns a server response into XML for subclasses to parse. Subclasses fill the shared
 * BasicRequest through setProperty and setKeyValue, send it in getHttpResponser and parse the
 * result in extractRespDataObj. extractRespXml drops any text before the XML declaration and
 * removes the first xmlns attribute.
 */
package com.cn.teltario.vibe.net.pubclass;

import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.NewHeader;
import com.cn.teltario.vibe.net.http.HttpResponser;

/**
 * 请求更新等的基类
 */
public abstract class BasicReqIntf {
	/**
	 * 用于发送请求的类
	 */
	protected BasicRequest baseRequest = null;

	/**
	 * 设备信息的全局变量，用于存储设备信息<br>
	 * 用于服务器识别客户端特殊信息
	 */
	protected BaseInfo baseInfo = BaseInfo.getInstance();

	/**
	 * 非sp的header使用
	 */
	protected NewHeader header = NewHeader.getInstance();

	/**
	 * 设置用于自定义属性，方便request发送时添加
	 */
	protected abstract void setProperty();

	/**
	 * 设置自定义的键值对，方便request发送时添加
	 */
	protected abstract void setKeyValue();

	/**
	 * 从返回中解析出数据对象
	 * @param responser 返回
	 * @return 返回的数据对象
	 */
	public abstract Object extractRespDataObj(HttpResponser responser);

	/**
	 * 发送请求并获取返回
	 * @return 返回
	 */
	public abstract HttpResponser getHttpResponser();

	/**
	 * 从返回中提取出用于解析的xml
	 * 
	 * @param httpResponser
	 *            返回
	 * @return 提取出的xml文档
	 */
	protected final String extractRespXml(HttpResponser httpResponser) {
		String respXml = null;
		if (httpResponser != null) {
			respXml = httpResponser.getContent();
			if (respXml != null) {
				String lowerXml;
				lowerXml = respXml.toLowerCase();
				// Text before the first "<?xml" is cut off. A declaration at position 0, or no
				// declaration at all, leaves the content unchanged.
				if (!lowerXml.startsWith("<?xml")) {
					int index = lowerXml.indexOf("<?xml");
					if (index > 0) {
						respXml = respXml.substring(index);
						lowerXml = respXml.toLowerCase();
					}
				}

				int tempOffset = 7;// length of xmlns="
				final String xmlns = "xmlns=\"";
				int index = lowerXml.indexOf(xmlns);
				// Example: for <root xmlns="urn:x"> the match is at 6 and the closing quote at 18,
				// so the result is <root >. Only the first xmlns is removed. A missing closing
				// quote, or one that is the last character, makes the whole result null.
				if (index > 0) {
					int length = respXml.length();

					tempOffset = tempOffset + 1;// 长度应该大于index+tempOffset表明是有效的
					if (length > index + tempOffset) {

						int endIndex = respXml.indexOf("\"", index + 7);
						if (endIndex > 0 && length > endIndex + 1) {

							// 去掉命名空间
							respXml = respXml.substring(0, index) + respXml.substring(endIndex + 1);
						} else {
							respXml = null;
						}
					} else {
						respXml = null;
					}
				}
			}
		}

		return respXml;
	}
}
