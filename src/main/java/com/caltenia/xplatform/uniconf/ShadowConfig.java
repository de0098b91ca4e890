/*
 * Snapshots the XML fragments named by UniRef entries and writes them back later. create reads
 * each referenced fragment into a UniValue and stamps the time; restore applies every captured
 * value to its own file. main is a command-line tool: store reads a UniRef array from XML,
 * snapshots it and saves the snapshot as XML, while restore loads a saved snapshot and applies it.
 */
package com.caltenia.xplatform.uniconf;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ShadowConfig {
	public Date createdAt;
	public UniValue[] values;

	public static ShadowConfig create(UniRef[] refs) {
		return create(Arrays.asList(refs));
	}

	public static ShadowConfig create(List<UniRef> refs) {
		List<UniValue> values = new ArrayList<UniValue>(refs.size());
		Log log = new Log("ShadowConfig");
		for (UniRef ref : refs) {
			try {
				// A reference that cannot be read is logged and left out, so values may hold fewer
				// entries than refs.
				values.add(UniValue.create(ref));
			} catch (Exception e) {
				log.error(null, "%s %s: %s", ref.fileName, ref.path, e);
				log.exception("l(5)", e);
			}
		}
		ShadowConfig config = new ShadowConfig();
		config.createdAt = new Date();
		config.values = values.toArray(new UniValue[values.size()]);
		return config;
	}

	public void restore() {
		Log log = new Log("ShadowConfig");
		// Each value is applied on its own; a failure is logged and the remaining values are still
		// written.
		for (UniValue value : this.values)
			try {
				value.apply();
			} catch (Exception e) {
				log.exception(null, e);
			}
	}

	static String defaultShadowConfigPath = "../tmp/system/shadowConfig.xml";
	static String defaultUniRefsPath = "../cfg/conf/conf.xml";
	static String usage = "usage: command param0 param1 ... paramN\n" + "commands:\n"
			+ "\tstore [uniRefs.xml shadowConfig.xml] - save shadow config for UniRef[] file\n"
			+ "\trestore [shadowConfig.xml] - load (restore) shadow config\n" + "default uniRefs.xml path:"
			+ defaultUniRefsPath + "\n" + "default shadowConfig.xml path:" + defaultShadowConfigPath + "\n";

	public static void main(String[] args) throws IOException, XException {
		if (args.length == 0) {
			System.err.println(usage);
			return;
		}
		if (args[0].equals("store")) {
			UniRef[] refs = (UniRef[]) X2O.mapFromXML(new File(args.length < 2 ? defaultUniRefsPath : args[1]));
			ShadowConfig config = create(refs);
			File outFile = new File(args.length < 3 ? defaultShadowConfigPath : args[2]);
			File parentDir = outFile.getParentFile();
			// Missing parent directories are created before writing; a bare file name has no
			// parent and is written to the working directory.
			if (parentDir != null) parentDir.mkdirs();
			X2O.mapToXML(outFile, config);
			System.out.println("Shadow config saved to " + outFile);
		} else if (args[0].equals("restore")) {
			ShadowConfig config = (ShadowConfig) X2O.mapFromXML(new File(args.length < 2 ? defaultShadowConfigPath
					: args[1]));
			config.restore();
			System.out.println("Shadow config restored.");
		} else
			System.err.println(usage);
	}
}
