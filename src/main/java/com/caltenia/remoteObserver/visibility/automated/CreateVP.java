package com.caltenia.remoteObserver.visibility.automated;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class CreateVP {

    /**
     * Arguments are CSV path, export dir and imagereduce ("true" copies the images into
     * export/copy).
     */
    public static void main(String[] args)
    {
        CreateVP vp=new CreateVP();     
        vp.exportVP(args[0], args[1], Boolean.valueOf(args[2]));
    }

    public void exportVP(String path, String exportPath, Boolean imagereduce)
    {
        List<VisiblePointsCfg.VPCfg> points = getVisibilityPointFromCSV(path, exportPath, imagereduce);
        VisiblePointsCfg cfg = new VisiblePointsCfg();
        cfg.vpList = points;
        // The file is named after the azimuth of the first point. An empty CSV throws here.
        File f = new File(exportPath + String.format("/VPConfig-%03d.xml", (int)points.get(0).azimuth));
        cfg.makeCfg(f);
    }

    public List<VisiblePointsCfg.VPCfg> getVisibilityPointFromCSV(String path, String exportpath, Boolean imagereduce)
    {
        List<VisiblePointsCfg.VPCfg> visPoints=new ArrayList<>();
        String line = "";
        String cvsSplitBy = ";";

        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            // The first line is a header and is skipped.
            line = br.readLine(); //Ignore Header String
            while ((line = br.readLine()) != null) {

                // use semicolon as separator
                String[] vpData = line.split(cvsSplitBy);

                // first column is the image path, followed by four integer parameters
                VisiblePointsCfg.VPCfg vp = new VisiblePointsCfg.VPCfg(Integer.valueOf(vpData[1]),Integer.valueOf(vpData[2]),Integer.valueOf(vpData[3]),Integer.valueOf(vpData[4]) ,vpData[0]);
                visPoints.add(vp);
                if(imagereduce) {
                	File f=new File(exportpath+"/"+vp.path);
                	System.out.println("file to copy:"+f.getAbsolutePath());
                	if(f.exists()) {
                   	 	Path copy=Paths.get(exportpath+"/copy/"+vp.path);
                   	 	System.out.println("copy to:"+copy.toString());
                   	 	// Files.copy replaces an existing target and fails if export/copy is missing.
                   	 	// The IOException then ends reading of the whole CSV.
                   	 	Files.copy(f.toPath(),copy,StandardCopyOption.REPLACE_EXISTING);
                	}
                }
            }
        } catch (IOException e) {
            // An error ends the export, so no config is written from partial points.
            e.printStackTrace();
            throw new UncheckedIOException(e);
        } 
        return visPoints;
    }
}
