package com.ai.sso.example;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * The example host application: embedded Tomcat with the web.xml beside this file, on the port
 * given as the argument (8080 when none). Run it from the project's root.
 */
public class ExampleServer
{
	public static Tomcat start(int port) throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		File dir = new File("src/test/java/com/ai/sso/example").getAbsoluteFile();
		Context ctx = tomcat.addContext("", dir.getPath());
		ctx.setParentClassLoader(ExampleServer.class.getClassLoader());
		ctx.setAltDDName(new File(dir, "web.xml").getPath());
		ContextConfig config = new ContextConfig();
		config.setDefaultWebXml(Constants.NoDefaultWebXml);
		ctx.addLifecycleListener(config);
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
	}
}
