/*
 * Runs process-wide setup once in onCreate, in this order: ActivityResults.init, a com.a.a.a_2
 * object handed with this application to a.a.a.a.f.a, a CrashReportingTree built from its c field,
 * then ReportingInitializer and AppComponent injection.
 */
package com.ralrizo.android.common;

import android.app.Application;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.reporting.CrashReportingTree;
import com.ralrizo.android.reporting.ReportingInitializer;
import com.ralrizo.android.util.ActivityResults;

public class SecureZipApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		ActivityResults.init();
		final com.a.a.a_2 crashlyticsCore = new com.a.a.a_2();
		a.a.a.a.f.a(this, crashlyticsCore);
		b.a.a_2.a(new CrashReportingTree(crashlyticsCore.c));

		ReportingInitializer.init(this);
		AppComponent.injectSecureZipApplication(this);
	}
}
