/*
 * Command-line tool that walks a source directory tree and writes corrected copies of matching XML
 * files into a destination tree with the same layout, using PointVisibilityResultsCfg. The tree is
 * scanned once for each of eight compass directions. Each pass selects files whose names contain
 * that direction and hands the direction as a number to the chosen correction.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.opencv.core.Core;

public class CorrectHistoricalXML {
    static private String correction = "direction";
    static private String dirofcfg = "/opt/ims/cfg/station/remoteObserver/automated";

    public static void main(String[] args) {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        // Needs source dir, destination dir and correction mode ("direction" or "format"); an
        // optional fourth argument replaces the configuration directory.
        if (args.length < 3) {
            System.out.println("Error: args.length != 2");
            return;
        }

        String sourceDir = args[0];
        String destDir = args[1];
        correction = args[2];

        if(args.length >=4)
        {
            dirofcfg=args[3];
        }

        File dir = new File(sourceDir);
        if (!dir.exists()) return;

        File[] files = dir.listFiles();
        String[] directions= {"000","045","090","135","180","225","270","315"};

        for (int i = 0; i < directions.length; i++) {
        	// For "045" the mask is IMSGEN_VISIBILITY_090045_.*.xml, which must match the whole
        	// file name. Integer.valueOf turns "045" into 45.
        	String filemask = String.format("IMSGEN_VISIBILITY_090%s_.*.xml", directions[i]);
        
        	try {
        		processDirFiles("", files,filemask, Integer.valueOf(directions[i]), destDir);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}  
        }
    }


    // Applies the selected correction ("direction" or "format") to a single file
    private static void loadFiles(File file, File outFile, Integer direction) {
        // The two modes are checked independently; any other correction value leaves the file
        // untouched.
        if (correction.equals("direction")) {
            	System.out.println("Correcting files  " + file.getName() + " " + direction);
                PointVisibilityResultsCfg.setCorrectDirection(file, direction, outFile);
        }
        if (correction.equals("format")) {
        	// Direction 45 selects VPConfig-045.xml in the configuration directory.
        	String fileCfg=String.format("VPConfig-%03d.xml", direction);
        	System.out.println("Correcting files  " + file.getAbsolutePath() +" "+direction+" "+new File(dirofcfg+"/"+fileCfg).getAbsolutePath());
        	PointVisibilityResultsCfg.convertOldToNew(file, new File(dirofcfg+"/"+fileCfg), direction, outFile);  
        }    
    }
    
    private static void processDirFiles(String parentDir, File[] files, String fileMask, int direction, String outDir ) throws IOException, XException {
      	// Sorts in place, so files are handled in name order on every pass.
      	Arrays.sort(files);
      	System.out.println("files dir count parent dir"+files.length+" "+parentDir);
      	for(File f:files) {
        	if(f !=null &&f.isDirectory()) {
                System.out.println("Open dir "+f.getName());
                processDirFiles(parentDir.concat("/").concat(f.getName()),f.listFiles(), fileMask,direction, outDir);
            } else {
               if(f!=null&&checkFiles(f, fileMask)) {
                 // parentDir starts empty and gains "/name" per level, so a file in "sub" goes
                 // under outDir + "//sub". That directory is created before the correction writes
                 // into it.
                 String diroutput=outDir+"/"+parentDir;
                 File dirOutFile=new File(diroutput+"/"+f.getName());
                 if(new File(diroutput).exists()==false) {
                    (new File(diroutput)).mkdirs();
                }
                 loadFiles(f, dirOutFile, direction);
               }
            }
      	}
    }    

    private static boolean checkFiles(File file, String fileMask) {
         return file.getName().matches(fileMask);
    }

}
