/*
 * Serializable result document holding a direction and one PVRCfg per point, written and read as
 * XML through X2O. Constructors flatten PointVisibilityResults, optionally with point geometry,
 * pairing the lists by index. Both getCfg methods return the loaded object and also copy its list
 * and direction into the receiver. The static helpers load a file, fill in geometry or change the
 * direction, and write the document back.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PointVisibilityResultsCfg {
	public int direction = 0;
	public List<PVRCfg> pvrList = new ArrayList<PointVisibilityResultsCfg.PVRCfg>();
	
	  public static class PVRCfg {
		public boolean isVisible  = false;
		public Double match = null;
		public Integer xShift = null;
		public Integer yShift = null;
		public Double floatingThr = null;
		public Double distance = null;
		public String path = null;
		public double azimuth = 0;
		public int x = 0;
		public int y = 0;
		public int height = 0;
		public int width = 0;
		
		public PVRCfg(){}
		
		/**
		 * Copies only the estimation fields. Distance, path, azimuth and geometry keep their
		 * defaults.
		 */
		public PVRCfg (PointVisibilityResults pvr) {
			this.isVisible = pvr.isVisible;
			this.match = pvr.match;
			this.xShift = pvr.xShift;
			this.yShift = pvr.yShift;
			this.floatingThr = pvr.floatingThr;
		}
		
		/**
		 * Distance here comes from the visible point, not from the results object.
		 */
		public PVRCfg (PointVisibilityResults pvr, VisiblePoint vp) {
			this.isVisible = pvr.isVisible;
			this.match = pvr.match;
			this.xShift = pvr.xShift;
			this.yShift = pvr.yShift;
			this.floatingThr = pvr.floatingThr;
			this.path = vp.getPath();
			this.distance = vp.getDistance();
			this.azimuth = vp.getAzimuth();
			this.x = vp.getX();
			this.y = vp.getY();
			this.height = vp.getHeight();
			this.width = vp.getWidth();
		}
		
		public String toString(){
			
			return "PVRCfg [isVisible=" + isVisible + ", match=" + match + ", xShift=" + xShift + ", yShift="
					+ yShift + ", floatingThr=" + floatingThr + ", distance=" + distance + ", path=" + path
					+ ", azimuth=" + azimuth + ", x=" + x + ", y=" + y + ", height=" + height + ", width=" + width
					+ "]";
		}
	};
	
	public PointVisibilityResultsCfg() {}
	
	public PointVisibilityResultsCfg(List<PointVisibilityResults> pvr, int direction) {
		this.direction = direction;
		for (int i = 0; i < pvr.size(); i++) {
			pvrList.add(new PVRCfg(pvr.get(i)));
		}
	}
	/**
	 * vp must have at least as many entries as pvr. Extra points are ignored, and fewer throw
	 * IndexOutOfBoundsException.
	 */
	public PointVisibilityResultsCfg(List<PointVisibilityResults> pvr, List<VisiblePoint> vp, int direction) {
		this.direction = direction;
		for (int i = 0; i < pvr.size(); i++) {
			pvrList.add(new PVRCfg(pvr.get(i), vp.get(i)));
		}
	}
	public void add (){
		 pvrList.add(new PVRCfg());
	}
	
	public void makeCfg(File cfgFile) {
		try {
			// Write errors are printed, not thrown, so callers cannot tell whether the file was
			// written.
			X2O.mapToXML(cfgFile, this);
		} catch (IOException | XException e) {e.printStackTrace();	}
	}
	
	/**
	 * Returns null, leaving the receiver unchanged, when the file is missing, holds another type
	 * or cannot be read.
	 */
	public PointVisibilityResultsCfg getCfg(File cfgFile) {
		PointVisibilityResultsCfg pvrc = null; 
		Object o = null;
		
		try {
			if(cfgFile.exists()){
				o = X2O.mapFromXML(cfgFile);
				if (o instanceof PointVisibilityResultsCfg) {
					pvrc = (PointVisibilityResultsCfg) o;
					pvrList = pvrc.pvrList;
					direction = pvrc.direction;
				}
			} 
		} catch (IOException | XException e) {  e.printStackTrace();	}
		
		return (pvrc);
	}	
	
	public PointVisibilityResultsCfg getCfg(ByteArrayInputStream in) {
		PointVisibilityResultsCfg pvrc = null; 
		Object o = null;
		
		try {
			o = X2O.mapFromXML(in);
			if (o instanceof PointVisibilityResultsCfg) {
				pvrc = (PointVisibilityResultsCfg) o;
				pvrList = pvrc.pvrList;
				direction = pvrc.direction;
			}
		} catch (IOException | XException e) {  e.printStackTrace();	}
		
		return (pvrc);
	}
	
	public static void convertOldToNew(File filePVR, File fileVP, int direction, File fileDst) {
		PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg();
		
		// getCfg fills pvrc itself, so its list is the loaded one.
		if (pvrc.getCfg(filePVR) == null) return;
		
		VisiblePointsCfg vpc = new VisiblePointsCfg();
		vpc.getCfg(fileVP);
		
		// Pairs entries by index, so the point config needs at least as many entries as the result
		// file. Path, match and shifts are kept, and only geometry fields are refreshed.
		for (int i = 0; i < pvrc.pvrList.size(); i++) {
			VisiblePoint vp = new VisiblePoint(vpc.vpList.get(i));
			
			pvrc.pvrList.get(i).distance = vp.getDistance();
			pvrc.pvrList.get(i).azimuth = vp.getAzimuth();
			pvrc.pvrList.get(i).x = vp.getX();
			pvrc.pvrList.get(i).y = vp.getY();
			pvrc.pvrList.get(i).height = vp.getHeight();
			pvrc.pvrList.get(i).width = vp.getWidth();
		}	
		pvrc.direction = direction;
		pvrc.makeCfg(fileDst);
	}

	public static void setCorrectDirection(File filePVR, int direction) {
		PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg();

		pvrc.getCfg(filePVR);
		
		// Returns without writing when the file cannot be loaded.
		if (pvrc.getCfg(filePVR) == null) return;
			
		pvrc.direction = direction;
		
		pvrc.makeCfg(filePVR);
	}
	public static void setCorrectDirection(File filePVR, int direction, File newFile) {
		PointVisibilityResultsCfg pvrc = new PointVisibilityResultsCfg();

		// The result of loading is not checked, so newFile is written even after a failed load,
		// with an empty list and the new direction.
		pvrc.getCfg(filePVR);
		
			
		pvrc.direction = direction;
		
		pvrc.makeCfg(newFile);
	}

}
