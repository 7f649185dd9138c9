/*
 * Describes a running client by app name, local IP, process id with thread id, library version, a
 * random UUID and start time, all captured at construction. toString joins these into
 * name_ip_pid(tid)_version_{uuid}@startTime, and parse reads that form back into this instance's
 * fields. The version comes from Maven pom.properties on the classpath and falls back to "uv".
 * getFullName builds a separate underscore-joined name from the tenant, tenant app, group and app
 * names, which toString leaves out.
 */
package com.talrinor.rediscluster.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

public class ClientIdentity implements Serializable {
	/**
	 * Classpath resource whose version key supplies the client version.
	 */
	private static final String POM = "META-INF/maven/com.talrinor.r2m/r2m-client/pom.properties"; 
	private static final long serialVersionUID = 1625407591683843829L;
	private String uuid;
	private String version;
	private String ip;
	private String appName;
	private String pid;
	private String startTime;
	private String tenantName;
	private String tenantApp;
	private String groupName;
	
	
	
	public ClientIdentity() {
		// Uses "ua" as the app name when none is given.
		this("ua");
	}
	
	public ClientIdentity(String name) {
		this.appName = name;
		this.uuid = UUID.randomUUID().toString();
		this.version = getClientVersion();
		this.ip = IpUtil.getIpAddresses();
		// Records the thread that runs the constructor, not any thread that uses the object later.
		this.pid = getClientPid();
		this.startTime = getCurrentTime();
	}
	
	public ClientIdentity(String tenantName, String tenantApp, String groupName, String appName) {
		this.tenantName = tenantName;
		this.tenantApp = tenantApp;
		this.groupName = groupName;
		this.appName = appName;
		this.uuid = UUID.randomUUID().toString();
		this.version = getClientVersion();
		this.ip = IpUtil.getIpAddresses();
		this.pid = getClientPid();
		this.startTime = getCurrentTime();
	}
	
	public String getAppName() {
		return appName;
	}

	public String getTenantApp(){
		return tenantApp;
	}
	
	public String getTenantName(){
		return tenantName;
	}
	
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Null or empty parts are skipped; e.g. tenantName "t", no tenantApp, groupName "g" and
	 * appName "app" give "t_g_app". appName is always appended, so a null appName yields "null".
	 */
	public String getFullName(){
		String fullName = "";
		
		if(tenantName != null && tenantName.length() > 0){
			fullName += tenantName + "_";				
		}
		
		if(tenantApp != null && tenantApp.length() > 0){
			fullName += tenantApp + "_";				
		}
		
		if(groupName != null && groupName.length() > 0){
			fullName += groupName + "_";				
		}

		fullName += appName;

		return fullName;
	}
	
	public String getUuid() {
		return uuid;
	}

	public String getVersion() {
		return version;
	}

	public String getIp() {
		return ip;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getPid() {
		return pid;
	}

	private String getClientPid() {
		String runName = ManagementFactory.getRuntimeMXBean().getName();
		// Expects the runtime name in pid@host form; e.g. "12345@box" on thread 1 gives
		// "12345(1)". Without '@', indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String pid=runName.substring(0, runName.indexOf('@'));
		String tid = String.valueOf(Thread.currentThread().getId());
		return String.format("%s(%s)", pid, tid);
	}
	
	private String getCurrentTime() {
		// A new formatter per call is used because SimpleDateFormat is not thread-safe. Its output
		// contains only digits, dots and T, never '_' or '@', so it survives parse's splitting.
		SimpleDateFormat  format = new SimpleDateFormat("yyyy.MM.dd'T'HH.mm.ss");
		return format.format(new Date());
	}
	
	private String getClientVersion() {
		String version = null; 
		try{
            // Any failure while loading is swallowed; the version then falls back to "uv", as it
            // does for a missing or blank value.
            Properties props = loadAllProperties(POM);
            if(props.containsKey("version")){
            	version = props.getProperty("version");
            }
        }
        catch( Exception e ){
        	
        }  
		return (version==null || "".equals(version.trim()))?"uv":version;
	}
	
	private Properties loadAllProperties(String resourceName) throws IOException {
		ClassLoader clToUse = this.getClass().getClassLoader();
		Properties properties = new Properties();
		// Every matching resource on the classpath is loaded into the same Properties, so when
		// several carry the file, the last one loaded wins for each key.
		Enumeration<URL> urls = clToUse.getResources(resourceName);
		while (urls.hasMoreElements()) {
		        URL url = urls.nextElement();
		        InputStream is = null;
		        try {
		                URLConnection con = url.openConnection();
		                is = con.getInputStream();
		                properties.load(is);
		        }
		        finally {
		                // Closing in finally releases each stream even when load throws; the
		                // exception still propagates to getClientVersion.
		                if( is != null ) {
		                        is.close();
		                }
		        }
		}
		return properties;
	}

	//appName_ip_pid(tid)_version_{uuid}@startTime
	public ClientIdentity parse(String str){
		String[] split = str.split("@");
		// Exactly one '@' is required; otherwise null is returned and the instance is left
		// unchanged.
		if(split.length != 2)
			return null;
		
		// startTime is set before the second check, so a string failing that check still changes
		// this instance's startTime.
		this.startTime = split[1];
		
		split = split[0].split("_");	
		// The last four fields are ip, pid, version and uuid, and everything before them is the
		// app name rejoined with '_'. Example: "my_app_h_123(1)_1.0_{ab}@t" splits into six parts,
		// giving appName "my_app", ip "h", pid "123(1)", version "1.0" and uuid "ab".
		if(split.length < 5)
			return null;
		
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < split.length - 5; i++){
			sb.append(split[i]);
			sb.append("_");
		}
		sb.append(split[split.length - 5]);
		
		this.appName = sb.toString();
		this.ip = split[split.length - 4];
		this.pid = split[split.length - 3];
		this.version = split[split.length - 2];
		// Strips the braces that toString adds, so the uuid reads back as it was generated.
		this.uuid = split[split.length - 1].replace("}", "").replace("{", "");
		return this;
	}
	
	@Override
	public String toString() {
		// Tenant, tenant app and group names are not included, so parse cannot restore them.
		return appName + "_" + ip + "_" + pid + "_" + version + "_{" + uuid + "}@" + startTime;		
	}
}
