package com.selvilia.da2;

import android.os.Bundle;

import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.input.BackButtonHandler;
import com.velsavio.input.MCAccelerometer;

public class MainActivity extends VelsavioAndroidActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		BackButtonHandler.init(this);
		MCAccelerometer.init(this);
	}
}
