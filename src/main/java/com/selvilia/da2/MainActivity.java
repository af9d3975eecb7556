package com.selvilia.da2;

import com.velsavio.framework.VelsavioAndroidActivity;

public class MainActivity extends VelsavioAndroidActivity
{
}
