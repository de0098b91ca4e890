/*
 * Runs an RPC request inside this JVM by reflection. It logs the call, loads the named class,
 * picks the first public method whose name and argument types fit, applies the GET rule and the
 * permission check, chooses a target object and invokes the method. Results and most failures come
 * back in the RPCResponse. SecurityException and OutOfMemoryError propagate to the caller instead.
 * The chosen method and its annotation are stored back into the request before the checks run.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;

final class RPCLocal {

    private RPCLocal() { /*  noninstantiatable */ }

	protected final static Log log         = new Log("rpc"),
                               securityLog = new Log("security");

	public static RPCResponse exec(RPCRequest req) {

		RPCResponse response = new RPCResponse();

		Object targetObject = null;

		Class<?> targetClass;
        Method targetMethod, methods[];
        int i, j;
        Class<?> parameters[];

		try {

            // Logging phase.

			final StringBuffer sb = new StringBuffer("RPC of method ");

            // Builds a line such as "RPC of method a.B.m(java.lang.String,null)." that names each
            // argument's runtime class, or null.
            sb.append(req.className).append(".").append(req.methodName).append("(");

			if (req.arguments != null) {

				boolean first = true;

				for (Object o : req.arguments) {

					if (first) first = false;
					else       sb.append(",");

					if (o == null) sb.append("null");
					else           sb.append(o.getClass().getName());

				} // for ()

			} // if ()

			sb.append(").");

			log.note("l(3)", "%s", sb.toString());

            // Finding the target class and method.

			targetClass = Class.forName(req.className, false, RPCLocal.class.getClassLoader());

			// getMethods lists public methods, inherited ones included, in no guaranteed order, so
			// among overloads the first one that fits wins.
			methods = targetClass.getMethods();

            for (i = 0; i < methods.length; ++i) {

                if (req.methodName.equals(methods[i].getName())) {

                    parameters = methods[i].getParameterTypes();

                    log.note("l(4)", "Trying method %s with %d parameters %s.",
                             req.methodName, parameters.length, parameters);

                    // A missing argument array counts as empty and then matches only a method with
                    // no parameters; any other candidate of that name falls through to the next
                    // iteration.
                    int length = req.arguments == null ? 0 : req.arguments.length;

					if (length == 0) {

						if (parameters == null || parameters.length == 0) {

							break;

						} // if ()

					} else {

                        if (parameters == null || parameters.length != req.arguments.length) {

                            continue;

                        } // if ()

                        log.note("l(4)", "Parameter count matches, checking types.");

                        for (j = 0; j < parameters.length; ++j) {

							// A null argument fits any parameter type. When the parameter can hold
							// an HttpServletRequest, the current request is written into
							// req.arguments itself, so it stays there for later candidates and for
							// the invocation.
							if (req.arguments[j] == null) {

								if (parameters[j].isAssignableFrom(HttpServletRequest.class)) {

									req.arguments[j] = req.httpRequest;

                                    log.note("l(4)", "Asigning current HttpServletRequest %s to parameter %d of %d.",
                                             req.httpRequest, j, parameters.length);

								} else {

                                    log.note("l(4)", "Comparing parameter %d of %d, classes %s and null.",
                                             j, parameters.length, parameters[j]);

								}

							} else {

                                Class<?> par = parameters[j], arg = req.arguments[j].getClass();

                                log.note("l(4)", "Comparing parameter %d of %d, classes %s and %s.",
                                         j, parameters.length, par, arg);

                                // Arguments arrive boxed, so a primitive parameter type is swapped
                                // for its wrapper before the test. An int parameter with an
                                // Integer argument becomes Integer against Integer and matches. No
                                // widening is done, so an Integer never fits a long parameter.
                                if (par.equals(double.class)) {

                                    par = Double.class;

                                } // if ()

                                if (par.equals(float.class)) {

                                    par = Float.class;

                                } // if ()

                                if (par.equals(long.class)) {

                                    par = Long.class;

                                } // if ()

                                if (par.equals(int.class)) {

                                    par = Integer.class;

                                } // if ()

                                if (par.equals(short.class)) {

                                    par = Short.class;

                                } // if ()

                                if (par.equals(byte.class)) {

                                    par = Byte.class;

                                } // if ()

                                if (par.equals(boolean.class)) {

                                    par = Boolean.class;

                                } // if ()

                                if (par.equals(char.class)) {

                                    par = Character.class;

                                } // if ()

                                // A mismatch stops the inner loop with j below the parameter
                                // count, which the test below reads as a rejected candidate.
                                if (! par.isAssignableFrom(arg)) {

									break;

								} // if ()

							} // if ()

						} // for ()

						// j equals the count only when every argument fitted, and breaking here
						// leaves i on the chosen method; with no break, i ends at methods.length.
						if (j == parameters.length) {

                            // all arguments are of the same type;

							break;

						} // if ()

					} // if ()

				} // if ()

			} // for ()

            if (i >= methods.length) {

                throw new IllegalStateException("Method not found.");

            } // if ()

            targetMethod = methods[i];

            // points to the current method annotation
			req.method = targetMethod;
			req.annotation = targetMethod.getAnnotation(RPC.class);

            // Both checks run before any target object is created or looked up.
            checkIfGetHasNoSideEffects(req);

            SecurityManager.checkPermission(req.className, req.methodName, req.annotation);

            // With a UUID, the object comes from RPCNamingService, whose get also extends that
            // entry's lifetime. Otherwise a new instance is made with the no-argument constructor.
            // An unknown UUID yields null, so an instance method call fails and is reported
            // through the error fields.
            if (Modifier.isStatic(targetMethod.getModifiers())) {

                targetObject = null;

                log.note("l(4)", "Static method found, no target object.");

            } else if (req.uuid != null) {

				targetObject = RPCNamingService.getInstance().get(req.uuid);

                log.note("l(4)", "Method found, target object UUID %s, target object %s.", req.uuid, targetObject);

			} else {

				targetObject = targetClass.newInstance();

                log.note("l(4)", "Method found, creating new target object %s.", targetObject);

            } // if ()

			// everything checks fine, proceeding

            response.result = targetMethod.invoke(targetObject, req.arguments);

        } catch (SecurityException e) {

            // Security failures, including the GET rule, leave exec as they are instead of
            // becoming an error response.
            throw e;

        } catch (Throwable e) {

			if (e instanceof OutOfMemoryError) {

				throw (OutOfMemoryError)e;

			} // if ()

            log.note("l(3)", "Method not found or call failed.");

			log.exception("l(3)", e);

			// Any Throwable other than OutOfMemoryError lands here. InvocationTargetException is
			// unwrapped, so errClass and errMessage describe what the target method itself threw.
			Throwable ee = (e instanceof InvocationTargetException) ?
                           ((InvocationTargetException)e).getCause() : e;

			response.errClass = ee.getClass().getName();
			response.errMessage = ee.toString();
			response.result = null;

		} // try

        return response;

	} // exec()

    private static void checkIfGetHasNoSideEffects(RPCRequest req) {

        if (req.httpRequest == null || ! "GET".equals(req.httpRequest.getMethod())) {

            return; // a local call or not a GET request

        } // if ()

        // Over GET, only methods whose RPC annotation sets rawOutput may run.
        boolean isReadOnlyRequest = req.annotation.rawOutput();

        if (! isReadOnlyRequest) {

            throw new SecurityException("GET not supported.");

        } // if ()

    }  // checkIfGetHasNoSideEffects()

} // RPCLocal
