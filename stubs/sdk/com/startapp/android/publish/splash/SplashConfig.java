/*
 * Stand-in for the StartApp ad SDK's SplashConfig, which no registry serves: it holds the splash
 * theme that StartAppAd.showSplash logs.
 */
package com.startapp.android.publish.splash;

public class SplashConfig
{
	/**
	 * Only GLOOMY exists here, unlike StartApp's Theme, which offers several.
	 */
	public enum Theme { GLOOMY }

	Theme theme;

	public SplashConfig setTheme(Theme theme)
	{
		this.theme = theme;
		return this;
	}

	@Override public String toString()
	{
		return "theme " + theme;
	}
}
