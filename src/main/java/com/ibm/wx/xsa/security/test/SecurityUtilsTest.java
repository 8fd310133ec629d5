/*
 * Runs eight sample post-login target URIs through SecurityUtils and prints each input and the
 * result of detectCorruptionInURI. For seven of them it also prints the result of
 * cleansePostLoginTargetURI. Each case passes the same host and scheme to both calls, so the
 * printed lines can be compared by eye. Nothing is asserted, so whoever reads the console output
 * decides whether each case passes.
 */
package com.ibm.wx.xsa.security.test;

import com.ibm.ws.xsa.security.SecurityUtils;

public class SecurityUtilsTest
{
	public static void main(String[] args)
	{
		// Called once, before any case, so every check below runs with this setting on.
		SecurityUtils.enableTest(true);
		
//		1
		String postLoginTargetURI = "https%3A%2F%2Fhost-a.example%3A443%2Fdashboard%2F%22%2F%3E%3Cscript%3Ealert%28188525%29%3C%2Fscript%3E";
		// Case 1 is percent-encoded throughout, scheme, host and port included, and its host
		// matches the expected one.
		System.out.println("postLoginTargetURI1=" + postLoginTargetURI);
		// Detection runs before cleansing so both outcomes are printed for the same input.
		boolean corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI, "host-a.example", "https");
		System.out.println("corruption1=" + corruption);
		String newLoginTargetURI = SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI, "host-a.example", "https");
		System.out.println("newLoginTargetURI1=" + newLoginTargetURI);
		
//		2
		postLoginTargetURI = "https://host-b.example:443/dashboard//><script>alert(159328)</script>";
		// Case 2 has the same shape as case 1 but is left unencoded, and is checked against
		// host-b.
		System.out.println("postLoginTargetURI2=" + postLoginTargetURI);
		corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI, "host-b.example", "https");
		System.out.println("corruption2=" + corruption);
		newLoginTargetURI = SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI, "host-b.example", "https");
		System.out.println("newLoginTargetURI2=" + newLoginTargetURI);
		
//		3
		postLoginTargetURI = "https%3A%2F%2Fhost-b.example%3A443%2Fdashboard%2F/><script>alert(159328)</script>";
		// Case 3 mixes forms: an encoded scheme, host and path prefix followed by a raw tail.
		System.out.println("postLoginTargetURI3=" + postLoginTargetURI);
		corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI, "host-b.example", "https");
		System.out.println("corruption3=" + corruption);
		newLoginTargetURI = SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI, "host-b.example", "https");
		System.out.println("newLoginTargetURI3=" + newLoginTargetURI);
		
//		4
		postLoginTargetURI = "https%3A%2F%2Fhost-b.example%3A443%2Fdashboard%2F%27%22%3E%3Ciframe+src%3Dhttp%3A%2F%2Fdemo.testfire.net%2Fphishing.html%3E";
		// Case 4 is encoded and carries a second URL, with a different host, inside its tail.
		System.out.println("postLoginTargetURI4=" + postLoginTargetURI);
		corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI, "host-b.example", "https");
		System.out.println("corruption4=" + corruption);
		newLoginTargetURI = SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI, "host-b.example", "https");
		System.out.println("newLoginTargetURI4=" + newLoginTargetURI);
		
		//		5
		postLoginTargetURI = "%22%27%3E%3CIMG+SRC%3D%22%2FWF_XSRF.html%22%3E";
		// Case 5 has no scheme or host at all, only an encoded tail, and is checked against
		// host-a.
		System.out.println("postLoginTargetURI5=" + postLoginTargetURI);
		corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI, "host-a.example", "https");
		System.out.println("corruption5=" + corruption);
		newLoginTargetURI = SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI, "host-a.example", "https");
		System.out.println("newLoginTargetURI5=" + newLoginTargetURI);
		
//		6
		postLoginTargetURI = "'><IMG SRC=/WF_XSRF.html>";
		// Case 6 is raw and only checked for detection, so newLoginTargetURI still holds case 5's
		// result but is not printed again.
		System.out.println("postLoginTargetURI6=" + postLoginTargetURI);
		corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI, "host-a.example", "https");
		System.out.println("corruption6=" + corruption);
		
//		7
		postLoginTargetURI = "/dashboard/";
		// Case 7 is a plain relative path with no markup, serving as a baseline.
		System.out.println("postLoginTargetURI7=" + postLoginTargetURI);
		corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI, "host-a.example", "https");
		System.out.println("corruption7=" + corruption);
		newLoginTargetURI = SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI, "host-a.example", "https");
		System.out.println("newLoginTargetURI7=" + newLoginTargetURI);
		
//		8
		postLoginTargetURI = "https://host-c.example:7443/dashboard/";
		// Case 8 is an absolute URI with a matching host and a non-default port, 7443, serving as
		// a second baseline.
		System.out.println("postLoginTargetURI8=" + postLoginTargetURI);
		corruption = SecurityUtils.detectCorruptionInURI(postLoginTargetURI,"host-c.example", "https");
		System.out.println("corruption8=" + corruption);
		newLoginTargetURI = SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI, "host-c.example", "https");
		System.out.println("newLoginTargetURI8=" + newLoginTargetURI);
	}
}
