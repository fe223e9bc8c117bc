/* Stand-in for the Xiaomi game-center SDK's online order (the payment service can't be had here). */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline 
{
	private String cpOrderId;
	private String cpUserInfo;
	private int miBi;

	public void setCpOrderId(String cpOrderId) 
	{
		this.cpOrderId = cpOrderId;
	}

	public void setCpUserInfo(String cpUserInfo) 
	{
		this.cpUserInfo = cpUserInfo;
	}

	public void setMiBi(int miBi) 
	{
		this.miBi = miBi;
	}

	@Override
	public String toString() 
	{
		return "cpOrderId=" + cpOrderId + ", cpUserInfo=" + cpUserInfo + ", miBi=" + miBi;
	}
}
