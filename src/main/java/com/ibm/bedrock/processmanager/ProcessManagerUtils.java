/*
 * Gives Java callers static wrappers over private native methods. These signal a process as ready
 * or unhealthy, emit named events, request reboot or shutdown, set and read the platform log level
 * and trace mask, and manage telnetd and sshd. Each public method forwards its arguments to the
 * matching native method and returns its result. The shorter overloads fill in true for the
 * omitted flag. PlatformLogLevel is turned into its int code before crossing into native code,
 * while the native getter hands back the enum constant directly.
 */
package com.ibm.bedrock.processmanager;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

public class ProcessManagerUtils extends BedrockCore {
	
	/**
	 * Named status codes 0 to 4; requestShutdown and requestReboot return a plain int that callers
	 * can compare with these.
	 */
	public static final int SHUTDOWN_SUCCESS = 0;
	public static final int SHUTDOWN_IN_PROGRESS = 1;
	public static final int SHUTDOWN_LOCK_ERROR = 2;
	public static final int SHUTDOWN_INIT_ERROR = 3;
	public static final int SHUTDOWN_INTERNAL_ERROR = 4;
	
	/**
	 * Trace-mask bits, combined with bitwise OR into the logBitmap given to distributeLogging or
	 * setPlatformLogLevel; TR_ALL sets all 32 bits, which as a Java int equals -1.
	 */
	public static final int TR_ALL = 0xFFFFFFFF;
	public static final int TR_NONE = 0;
	public static final int TR_COMMANDS = 0x00000001;
	public static final int TR_NETWORKMANAGER = 0x00000002;
	public static final int TR_USERMANAGER = 0x00000004;
	public static final int TR_PROCESSMANAGER = 0x00000008;
	public static final int TR_FIRMWAREMANAGER = 0x00000010;
	public static final int TR_HARDWAREMANAGER = 0x00000020;
	public static final int TR_STATUSMANAGER = 0x00000040;
	public static final int TR_JNI = 0x00000080;
	public static final int TR_RAID = 0x00000100;
	public static final int TR_SSHDSTARTER = 0x00000100;
	public static final int TR_CONFIGMANAGER = 0x00000400;
	/**
	 * Bits 21 through 25, for example TR_APPLICATION1 is 1 << 21 and TR_APPLICATION5 is 1 << 25.
	 */
	public static final int TR_APPLICATION1 = 0x00200000;
	public static final int TR_APPLICATION2 = 0x00400000;
	public static final int TR_APPLICATION3 = 0x00800000;	
	public static final int TR_APPLICATION4 = 0x01000000;	
	public static final int TR_APPLICATION5 = 0x02000000;	
	/**
	 * The sign bit, equal to Integer.MIN_VALUE, so test it with (mask & TR_TRIVIAL) != 0 rather
	 * than a comparison with zero.
	 */
	public static final int TR_TRIVIAL = 0x80000000;
	
	public static boolean signalProcessIsReady(String processName, boolean readyFlag) throws BedrockException {
		return _signalProcessIsReady(processName, readyFlag);
	}

	public static boolean signalProcessIsReady(String processName) throws BedrockException {
		// Same as the two-argument form with readyFlag set to true.
		return _signalProcessIsReady(processName, true);
	}
	
	public static boolean emitEvent(String eventName, boolean publishAsync) throws BedrockException {
		return _emitEvent(eventName, publishAsync);
	}

	public static boolean emitEvent(String eventName) throws BedrockException {
		// Same as the two-argument form with publishAsync set to true.
		return _emitEvent(eventName, true);
	}
	
	public static boolean signalProcessIsUnhealthy(String name) throws BedrockException {
		return _signalProcessIsUnhealthy(name);
	}
	
	public static int requestReboot() throws BedrockException {
		return  _requestReboot();
	}
	public static int requestShutdown() throws BedrockException {
		return  _requestShutdown();
	}
	
	/**
	 * Each constant carries the int code sent to native code, from Unknown as 0 to Debug as 7;
	 * here the code also equals the ordinal.
	 */
	public enum  PlatformLogLevel {
		Unknown(0),
		NOT_USED (1),
		Fatal (2),
		Error (3),
		Warn (4),
		Message (5),
		Info (6),
		Debug  (7);
        private final int value;

        PlatformLogLevel(int value) {
            this.value = value; 
        }

        /**
         * Private, yet reachable from the enclosing class's static methods because nested members
         * share access.
         */
        private int getValue() {
            return value;
        }
	}
	
	public static void distributeLogging(PlatformLogLevel lvlEnum, int logBitmap) throws BedrockException {
		_distributeLogging(lvlEnum.getValue(), logBitmap);
	}

	public static boolean setPlatformLogLevel(PlatformLogLevel lvlEnum) throws BedrockException {
		return _setPlatformLogLevel(lvlEnum.getValue());
	}

	public static boolean setPlatformLogLevel(PlatformLogLevel lvlEnum, int logBitmap) throws BedrockException {
		// The level and mask are distributed first; if that throws BedrockException, the level is
		// never set.
		distributeLogging(lvlEnum, logBitmap);
		return _setPlatformLogLevel(lvlEnum.getValue());
	}
	
	public static PlatformLogLevel getPlatformLogLevel() throws BedrockException {
		return _getPlatformLogLevel();
	}
	
	public static int getPlatformTraceMask() throws BedrockException {
		return _getPlatformTraceMask();
	}
	
	public static boolean manageTelnetd(int directive) throws BedrockException {
		return _manageTelnetd(directive);
	}

	public static boolean manageSshd(int directive) throws BedrockException {
		return _manageSshd(directive);
	}
	
	/**
	 * These are bound through JNI by name, so their native library must be loaded before the first
	 * call, or the call fails with UnsatisfiedLinkError.
	 */
	private static native boolean _signalProcessIsReady(String name, boolean readyFlag) throws BedrockException;
	private static native boolean _signalProcessIsReady(String name) throws BedrockException;
	private static native boolean _emitEvent(String event, boolean publishAsync) throws BedrockException;
	private static native boolean _emitEvent(String event) throws BedrockException;
	private static native boolean _signalProcessIsUnhealthy(String name) throws BedrockException;
	private static native int _requestShutdown() throws BedrockException;
	private static native int _requestReboot() throws BedrockException;
	private static native void _distributeLogging(int level, int mask) throws BedrockException;
	private static native boolean _setPlatformLogLevel(int level) throws BedrockException;
	private static native ProcessManagerUtils.PlatformLogLevel _getPlatformLogLevel() throws BedrockException;
	private static native int _getPlatformTraceMask() throws BedrockException;
	private static native boolean _manageTelnetd(int directive) throws BedrockException;
	private static native boolean _manageSshd(int directive) throws BedrockException;
	
}
