package com.obvivio.birt.labs.data.oda.twitter.example;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;

/**
 * Renders a report design whose data set uses the Twitter search ODA driver to HTML with BIRT's
 * report engine, which loads the driver from its plugin.xml on the classpath.
 * <p/>
 * Arguments: DESIGN SEARCHTEXT OUTPUT.html [PROXYHOST:PORT]. The last one routes the driver's
 * http requests (useSSL=false in the design) through the JVM's http proxy, e.g. to the search
 * stand-in on 127.0.0.1:8089.
 */
public class RenderTweetsReport {

	public static void main(String[] args) throws Exception {
		if (args.length > 3) {
			String[] proxy = args[3].split(":");
			System.setProperty("http.proxyHost", proxy[0]);
			System.setProperty("http.proxyPort", proxy[1]);
		}
		EngineConfig config = new EngineConfig();
		Platform.startup(config);
		IReportEngine engine = ((IReportEngineFactory) Platform
				.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);

		IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign(args[0]));
		task.setParameterValue("searchText", args[1]);
		HTMLRenderOption options = new HTMLRenderOption();
		options.setOutputFormat("html");
		options.setOutputFileName(args[2]);
		task.setRenderOption(options);
		task.run();
		for (Object error : task.getErrors()) {
			System.out.println("error: " + error);
		}
		task.close();
		System.out.println("rendered " + args[2]);

		engine.destroy();
		Platform.shutdown();
	}
}
