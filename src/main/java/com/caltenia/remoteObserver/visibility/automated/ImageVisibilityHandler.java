/*
 * Command-line entry point. args[0] is the image, args[1] the output directory and args[2] the
 * base name for the .png and .xml outputs. args[3] is a token whose second dash-separated part is
 * the pan number, and args[4] is 1 to write the result image. Optional args[5] and args[6] give a
 * config directory and a settings path. It loads VPConfig-<pan>.xml, or .json if the XML is
 * absent, estimates visibility on a thread pool and writes the results as XML with the pan as
 * direction.
 */
package com.caltenia.remoteObserver.visibility.automated;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Core;

public class ImageVisibilityHandler {
	public static final String CONFIG_DIRECTORY = "/opt/ims/cfg/station/remoteObserver/automated";
	public static final String CONFIG_FILE_PREFIX = "VPConfig-";
	public static final String CONFIG_FILE_EXTENSION = ".xml";
	public static final String CONFIG_FILE_JSON_EXTENSION = ".json";

	public static void main(String[] args) {
		// Fewer than five arguments ends the run with only a message.
		if (args.length < 5) {System.out.println("Error: args.length < 5");  return;}
		
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		File imageFile = new File(args[0]);
		File outpuImageFile = new File(args[1], args[2] + ".png");
		File resultFile = new File(args[1], args[2] + ".xml");
		// For example, "cam-3" gives pan "3". A token with no dash throws
		// ArrayIndexOutOfBoundsException.
		String pan = args[3].split("-")[1];
		String configDir = "";
		String imagePrevailingVisibilityCfgPath = "";
		// A non-numeric flag throws NumberFormatException before any file is checked.
		Integer generateImages = Integer.parseInt(args[4]);
		if (args.length > 5)
			configDir = args[5];
		
		if (args.length > 6)
			imagePrevailingVisibilityCfgPath = args[6];
		
		
		// A blank or absent config directory argument falls back to the fixed default directory.
		File configDirectory = StringUtils.isNotBlank(configDir) ? new File(configDir) : new File(CONFIG_DIRECTORY);
		String configName = CONFIG_FILE_PREFIX + pan + CONFIG_FILE_EXTENSION;
		File configFile = new File(configDirectory, configName);
		// The JSON name is tried only when the XML file is missing; whether it exists is checked
		// below.
		if (!configFile.exists()){
			String configJsonName = CONFIG_FILE_PREFIX+pan+CONFIG_FILE_JSON_EXTENSION;
			configFile = new File(configDirectory, configJsonName);
		}
		
		if (!imageFile.exists())  {System.out.println("Image file not exist! " + imageFile.getAbsolutePath());	 return;}	
		if (!configFile.exists())  {System.out.println("ConfigFile not exist! " + configFile.getAbsolutePath());  return;}
	
		VisiblePointsCfg vpc = new VisiblePointsCfg();
		vpc.getCfg(configFile);
		System.out.println("Get configFile " + configFile.getAbsolutePath());
		
        List<VisiblePoint> vp = new ArrayList<>();
		for (int i = 0; i < vpc.vpList.size(); i++) {
  			vp.add(new VisiblePoint(vpc.vpList.get(i)));
		}
		System.out.println("VP loaded");
        
 		
        ImageVisibilityEstimator ive = new ImageVisibilityEstimator(imageFile.toString(), vp,imagePrevailingVisibilityCfgPath);
        List<PointVisibilityResults> pvr = ive.getVisibilityMultiThread();
        System.out.println();
        System.out.println("Visibility estimated");
        
        if(generateImages == 1) {
        	ive.saveResultImage(pvr,outpuImageFile.toString());
        }        
        System.out.println("Result image saved " + outpuImageFile.getAbsolutePath());
        
        // The pan string is parsed to an int here and becomes the stored direction, so a
        // non-numeric pan fails only after estimation has run.
        PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg(pvr, vp, Integer.parseInt(pan));

        pvrc.makeCfg(resultFile); 
        System.out.println("Result .xml saved " + resultFile.getAbsolutePath());        
	}

}
