/*
 * Stand-in for the packer that protects a shipped build: nothing is packed, so nothing is unpacked.
 */
package com.ijiami;

import android.app.Application;

public class ProxyApplication 
{
	public void initGame(Application application) 
	{
	}
}
