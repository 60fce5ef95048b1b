/*
 * Holds a shared AccountServiceInterface and uses it to read the stored user credentials and to
 * start login and logout with the names BaseInfo holds. setAccService must be called before the
 * other methods, because until then each call throws inside its try and the error is only logged.
 */
package com.cn.teltario.vibe.control;

import android.os.RemoteException;

import com.aws.account.service.AccountServiceInterface;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.util.SimpleAES;

import java.io.BufferedReader;
import java.io.StringReader;

public class MyCloudInterface {
	
	/**
	 * Declared volatile so that a service set on one thread is seen by callers on other threads.
	 */
	private static volatile AccountServiceInterface mAccService;
	
	public static AccountServiceInterface getAccService() {
		return mAccService;
	}

	public static void setAccService(AccountServiceInterface accService) {
		mAccService = accService;	
	}

	public static final String[] getUserInfo(){
		// Slot 0 gets the first line (the id) and slot 1 the second (the password); a slot whose
		// line is missing, or both slots when the call throws, stay null.
		String[] userinfo = new String[2];
		try 
		{
			byte[] authData = mAccService.GetUserAuthData();
			// The service returns the auth data as bytes, which SimpleAES decodes into
			// newline-separated text.
			String info = SimpleAES.decodeFromBytes(authData);
			BufferedReader br = new BufferedReader(new StringReader(info));
			String line = br.readLine();
			if (line != null) {
			    BaseInfo.log("fromEncodeBytes", "id = " + line);
			    userinfo[0] = line;
			}
			
			line = br.readLine();
			if (line != null) {
			    BaseInfo.log("fromEncodeBytes", "pw = ******");
			    userinfo[1] = line;
			}
			
			// A third line is only logged, masked, and is not returned.
			line = br.readLine();
			if (line != null) {
			    BaseInfo.log("fromEncodeBytes", "HashPW = ******");
			}
		} catch (RemoteException e) {
			BaseInfo.log(e);
		} catch(Exception e){
			BaseInfo.log(e);
		}
		
		return userinfo;
	}
	
	public static final void login(){
		try 
		{
			// Login uses the credentials held in BaseInfo, not the ones getUserInfo reads.
			final String userId = BaseInfo.getInstance().getUserName();
			final String password = BaseInfo.getInstance().getPassWord();
			
			mAccService.fireLogin(userId, password);
			
		} catch (RemoteException e) {
			BaseInfo.log(e);
		} catch(Exception e){
			BaseInfo.log(e);
		}
	}
	
	public static final void logout(){
		try 
		{
			final String userId = BaseInfo.getInstance().getUserName();
			
			mAccService.fireLogout(userId);
			
		} catch (RemoteException e) {
			BaseInfo.log(e);
		} catch(Exception e){
			BaseInfo.log(e);
		}
	}
	
}
