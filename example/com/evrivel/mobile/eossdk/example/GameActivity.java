package com.evrivel.mobile.eossdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.evrivel.mobile.eossdk.EOSSDK;

/**
 * The game's launcher activity: it starts the library.
 */
public class GameActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EOSSDK.init(this);
	}
}
