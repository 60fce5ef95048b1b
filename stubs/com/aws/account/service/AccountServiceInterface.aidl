// Stand-in for the interface of the outside account service, which can't be had here: only the
// methods the app calls. GetUserAuthData returns the user's auth data encrypted as
// util/SimpleAES decodes it.
package com.aws.account.service;

interface AccountServiceInterface {
	byte[] GetUserAuthData();
	void fireLogin(String userId, String password);
	void fireLogout(String userId);
}
