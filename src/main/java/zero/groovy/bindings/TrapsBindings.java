/*
 * Exposes SNMP trap operations to Groovy scripts as named closures that all call one shared
 * instance. addVariables copies those closures into a script's bindings after the parent class's
 * own variables. Five of the operations forward to Traps.groovy through invokeMethod, wrapping
 * their argument in an Object array. The two subscriber and subscription listing calls go straight
 * to the CommunityOperations instance instead. Some calls log entry at FINE level.
 */
package zero.groovy.bindings;

import com.ibm.ws.xsa.snmp.CommunityOperations;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;
import zero.core.logging.LogHelper;

/**
 * Bindings to simplify the interface between groovy and java code for TrapsBindings SNMP
 * queries
 */
@SuppressWarnings("unused")
public class TrapsBindings extends InvokeBindings {

	/**
	 * This must be declared before the static block because static initializers run in textual
	 * order; otherwise each closure would be bound to null.
	 */
	private static final TrapsBindings SINGLETON = new TrapsBindings();
	/**
	 * Each key matches the method name its closure invokes, so scripts call these operations by
	 * the same names as the Java methods.
	 */
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();

	private static final String CLASS_NAME = TrapsBindings.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger("SNMP");

	static {
		METHOD_CLOSURES.put("getTrapSeverity", new MethodClosure(SINGLETON, "getTrapSeverity"));
		METHOD_CLOSURES.put("getTrapSubscribers", new MethodClosure(SINGLETON, "getTrapSubscribers"));
		METHOD_CLOSURES.put("deleteTrapSubscriber", new MethodClosure(SINGLETON, "deleteTrapSubscriber"));
		METHOD_CLOSURES.put("createTrapSubscriber", new MethodClosure(SINGLETON, "createTrapSubscriber"));
		METHOD_CLOSURES.put("getTrapSubscriptions", new MethodClosure(SINGLETON, "getTrapSubscriptions"));
		METHOD_CLOSURES.put("isValidSeverity", new MethodClosure(SINGLETON, "isValidSeverity"));
		METHOD_CLOSURES.put("updateTrapSubscriptions", new MethodClosure(SINGLETON, "updateTrapSubscriptions"));
	}

	@Override
	public void addVariables(Map<String, Object> bindings) {
		super.addVariables(bindings);
		// Added after the parent's variables, so these entries replace any same-named ones the
		// parent put in.
		bindings.putAll(METHOD_CLOSURES);
	}

	public Object getTrapSeverity() throws FileNotFoundException, NoSuchMethodException {
		// The script method is invoked with an empty argument array.
		return invokeMethod("groovy/rainmaker/appliance/Traps.groovy", "getTrapSeverity", new Object[0]);
	}

	public Object getTrapSubscribers() throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "getTrapSubscribers";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "entry <no params>");
		// This bypasses the script and logs no exit.
		return CommunityOperations.getInstance().getSNMPTrapSubscribers();
	}

	public void createTrapSubscriber(Object subscriber) throws FileNotFoundException,
			NoSuchMethodException {
		final String methodName = "createTrapSubscriber";

		// Wrapping in an array lets Arrays.toString render a null subscriber as "[null]" instead
		// of failing.
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "entry " + Arrays.toString(new Object[]{subscriber}));

		// The script's return value is discarded, and the exit line is logged only when this call
		// returns normally.
		invokeMethod("groovy/rainmaker/appliance/Traps.groovy", "createTrapSubscriber", new Object[]{subscriber});
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "exit");
	}

	public Object deleteTrapSubscriber(Object subscriber) throws FileNotFoundException,
			NoSuchMethodException {
		final String methodName = "deleteTrapSubscriber";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "entry " + Arrays.toString(new Object[]{subscriber}));
		return invokeMethod("groovy/rainmaker/appliance/Traps.groovy", "deleteTrapSubscriber", new Object[]{subscriber});
	}

	public Object getTrapSubscriptions() throws FileNotFoundException, NoSuchMethodException {
		final String methodName = "getTrapSubscriptions";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "entry <no params>");
		return CommunityOperations.getInstance().getSNMPTrapSubscriptions();
	}

	public Object isValidSeverity(Object severityLevel) throws FileNotFoundException,
			NoSuchMethodException {
		// Unlike its neighbours, this call logs nothing.
		return invokeMethod("groovy/rainmaker/appliance/Traps.groovy", "isValidSeverity", new Object[]{severityLevel});
	}

	public Object updateTrapSubscriptions(Object subscriptions) throws FileNotFoundException,
			NoSuchMethodException {
		return invokeMethod("groovy/rainmaker/appliance/Traps.groovy", "updateTrapSubscriptions", new Object[]{subscriptions});
	}

}
