/*
 * Computes prevailing, maximum and minimum visibility from per-point visibility results. The
 * constructor reads distance boundaries and configured points and sorts the points into distance
 * bands. initVisibility must run next: it clears earlier results and loads new ones into pvrList
 * and ipvList. One of three calculations then fills the result fields, which the getters read. The
 * two band methods link each configured point to its result through a shared
 * "x_y_azimuth_distance" key. calcVisibility ranks per-direction values instead.
 */
package com.caltenia.remoteObserver.visibility.automated;

import com.caltenia.log.Log;
import com.caltenia.remoteObserver.visibility.AbstractPoint;
import com.caltenia.remoteObserver.visibility.automated.PointVisibilityResultsCfg.PVRCfg;
import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg.VPCfg;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Visibility {

	/**
	 * One entry per loaded input, used only by calcVisibility.
	 */
	private List<ImagePrevailingVisibility>ipvList = new ArrayList<>();
	/**
	 * Results keyed by "x_y_azimuth_distance". A later result with the same key replaces the
	 * earlier one.
	 */
	private Map<String,PVRCfg> pvrList = new HashMap<>();
	/**
	 * Defaults that apply until initVisibility overwrites both.
	 */
	private int expectedNumberOfDirections = 8;
	private int minNumberOfDirections = 7;
	/**
	 * These stay null until a calculation sets them. initVisibility sets them back to null.
	 */
	private Double maxVisibility = null;
	private Double minVisibility = null;
	private Integer minVisibilityDirection = null;
	private Double prevailingVisibility = null;
    private final String VISIBILITY_UNIT = "m";
    private String vpCfgsDir;


	/**
	 * Band j holds the configured points whose distance lies in [ranges[j], ranges[j+1]), sorted
	 * nearest first.
	 */
	private List<List<VPCfg>> groupDistPoints = new ArrayList<>();

	private Log log = null;

	/**
	 * Reads point configurations from the default directory.
	 */
	public Visibility(Log loger) {
		this(loger, null);
	}

	public Visibility(Log loger, String pathToVPCfgDir){
		vpCfgsDir = pathToVPCfgDir;
		log = loger;
		Conf cfg = new Conf();
		cfg.loadCfg(log);
		List<Integer> ranges = new ArrayList<>();
		// Conf.ranges stays null when the properties file is absent, cannot be read, or defines no
		// groups. In that case the built-in boundaries apply: 17 up to 800 m, 42 up to 5000 m, 5
		// up to 10000 m, plus 100000, giving 65 boundaries.
		if(cfg.ranges==null){
			log.note(null,"register default groups");
			//init range
			for(int i=0;i<=800;i+=50){
				ranges.add(i);
			}
			for(int i=900;i<=5000;i+=100){
				ranges.add(i);
			}
			for(int i=6000;i<=10000;i+=1000){
				ranges.add(i);
			}
			ranges.add(100000);
		} else {
			log.note(null,"Load groups from cfg");
			ranges = cfg.ranges;
		}
		List<VPCfg> alldistPoint = new ArrayList<>();
		// A null or blank path falls back to the fixed directory.
		File configDirectory = StringUtils.isNotBlank(vpCfgsDir)?new File(vpCfgsDir):new File("/opt/ims/cfg/station/remoteObserver/automated");
		if(configDirectory.exists()) {
			File[] files = configDirectory.listFiles((dir, fileName) -> fileName.startsWith("VPConfig-") && fileName.endsWith(".xml"));
			for (File configFile : files) {
				VisiblePointsCfg vpc = new VisiblePointsCfg();
				VisiblePointsCfg vpPoint = vpc.getCfg(configFile);
				for (VPCfg vp : vpPoint.vpList) {
					alldistPoint.add(vp);
				}
			}
		} else{
			log.error(null, "VpConfigs are not set in: %s:", configDirectory.getAbsolutePath());
		}
		groupDistPoints = new ArrayList<>();
		// n boundaries give n-1 bands, so the defaults give 64, the last being [10000, 100000). A
		// point at or beyond the last boundary falls in no band. If boundaries do not ascend, the
		// band between them is empty.
		for(int j=0;j<ranges.size()-1;j++){
			double range1 = ranges.get(j);
			double range2 = ranges.get(j+1);
			// A point whose output flag is missing counts as enabled.
			Predicate<VPCfg> isEnabletOutput = p -> p.output==null || p.output;
			Predicate<VPCfg> isInRange = p -> p.getDistVal()>=range1 && p.getDistVal()<range2;
			List<VPCfg> distPoint = alldistPoint.stream().filter(isEnabletOutput.and(isInRange))
					                     .sorted((p1, p2) -> {
					                     	if (p1.getDistVal() < p2.getDistVal()) return -1;
					                     	if (p1.getDistVal() > p2.getDistVal()) return 1;
					                     	return 0;
				                     }).collect(Collectors.toList());
			try {
				// A failure to serialise the band for logging is only printed; the band is still
				// added.
				log.note("l(1)", "Adding to range:>=%s <%s points=%s  %s", ranges.get(j), ranges.get(j + 1), distPoint.size(), X2O.mapToXML(distPoint));
			} catch (XException e) {
				e.printStackTrace();
			}
			groupDistPoints.add(distPoint);
		}
		log.note("l(1)","Initialized all groups. Size: %s",groupDistPoints.size());

	}

	/**
	 * Loads one result set per direction from in-memory XML streams.
	 */
	public void initVisibility(List<ByteArrayInputStream>inList,int expectedNumberOfDirections, int minNumberOfDirections,String imagePrevailingVisibilityCfg){
		initVisibilityHelper(expectedNumberOfDirections,minNumberOfDirections);
		// The reset has already happened, so returning here leaves no results. Both band methods
		// then return null, and calcVisibility stops early.
		if(inList.size()< minNumberOfDirections){
			log.error(null,"Too few directions. input size:%s minimum req:%s",inList.size(),minNumberOfDirections);
			return;
		}
		for(ByteArrayInputStream outputStream:inList){
			PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
			pvrCfg.getCfg(outputStream);
			for(PVRCfg prv: pvrCfg.pvrList){
				// This key must equal the one built from each configured point in the
				// calculations, or that point's result is not found.
				String id = prv.x+"_"+prv.y+"_"+(int)prv.azimuth+"_"+prv.distance.intValue();
				pvrList.put(id,prv);
			}
			ipvList.add(new ImagePrevailingVisibility(pvrCfg,imagePrevailingVisibilityCfg));
		}
	}

	/**
	 * Same as the stream overload, but reads each result set from a file.
	 */
	public void initVisibility(File[] inList,int expectedNumberOfDirections, int minNumberOfDirections,String imagePrevailingVisibilityCfg){
		initVisibilityHelper(expectedNumberOfDirections,minNumberOfDirections);
		if(inList.length< minNumberOfDirections){
			log.error(null,"Too few directions. input size:%s minimum req:%s",inList.length,minNumberOfDirections);
			return;
		}
		for(File f:inList) {
			log.noteCtrl(Log.Ctrl.L0, "Processing: %s", f.getAbsolutePath());
			PointVisibilityResultsCfg pvrCfg = new PointVisibilityResultsCfg();
			pvrCfg.getCfg(f);
			for(PVRCfg pvr: pvrCfg.pvrList){
			    String id = pvr.x+"_"+pvr.y+"_"+(int)pvr.azimuth+"_"+pvr.distance.intValue();
				pvrList.put(id,pvr);
			}
			ipvList.add(new ImagePrevailingVisibility(pvrCfg,imagePrevailingVisibilityCfg));
		}
	}


	/**
	 * Clears every result from the previous run before new input is read.
	 */
	private void initVisibilityHelper(int expectedNumberOfDirections, int minNumberOfDirections){
		this.pvrList = new HashMap<>();
		ipvList = new ArrayList<>();
		maxVisibility = null;
		minVisibility = null;
		minVisibilityDirection = null;
		prevailingVisibility = null;
		this.expectedNumberOfDirections = expectedNumberOfDirections;
		this.minNumberOfDirections = minNumberOfDirections;
	}

	/**
	 * Metoda vypocita prevailing visibility
	 * TODO V istych pripadoch sa nevypocita max vis
	 * @return PV ak sa vypocital inak null
	 */
	public Double calcVisibilityForAllDirectionsDependDist(){
		// Fewer than two bands or no loaded results yields null and leaves the fields unchanged.
		if(groupDistPoints==null || groupDistPoints.size()<=1){
			return null;
		}
		if(pvrList.isEmpty()) return null;
		// Both candidates carry over from band to band, so they cover every band scanned so far.
		PVRCfg potencialMinVis = null;
		PVRCfg potencialMaxVis = null;

		//find first distance group where most points are not visible
		for (int i=0;i<groupDistPoints.size();i++) {
			List<VPCfg> group = groupDistPoints.get(i);
			int visN = 0;
			int nonvisN = 0;
			TreeSet<Double> nonVisPoint = new TreeSet<>();
			Set<String> direction = new HashSet<>();
			for (VPCfg points : group) {
				// Rebuilds the result key from the configured point, truncating coordinates and
				// distance to integers.
				String id = points.x.intValue()+"_"+points.y.intValue()+"_"+(int)points.azimuth+"_"+points.dist.value.intValue();
				PVRCfg resultVisPoint = pvrList.get(id);
				if(resultVisPoint==null){
					log.error(null, "Error! In results not find pointId:%s  %s. Inconsistent results vs cfg", id, points.toString());
					continue;
				}
				if (resultVisPoint.isVisible){
					visN++;
					if(potencialMaxVis==null || potencialMaxVis.distance<resultVisPoint.distance){
						potencialMaxVis = resultVisPoint;
					}
				} else {
					nonvisN++;
					direction.add(String.valueOf(resultVisPoint.azimuth));
					nonVisPoint.add(resultVisPoint.distance);
					// A non-visible point becomes the minimum candidate only if it is nearer than
					// the current one. The next point on the same azimuth further out must also be
					// non-visible. For example, a blocked point at 90° followed by a visible 90°
					// point in a later band is not taken.
					if((potencialMinVis==null || potencialMinVis.distance>resultVisPoint.distance)&&checkVisibilityAfterPoint(i+1,resultVisPoint.azimuth,groupDistPoints)){
						//should not be vis after this point
						potencialMinVis = resultVisPoint;
					}
				}
			}
			// A band decides the result only when non-visible points outnumber visible ones and
			// span at least four azimuths. For example, 5 blocked points at 0, 45, 90, 135 and
			// 180° at 1000 to 1200 m against 2 visible ones gives 1000.
			if(nonvisN>visN){
				if(direction.size()>=4){
					prevailingVisibility =nonVisPoint.first();
					if(potencialMaxVis!=null) maxVisibility = potencialMaxVis.distance;
					shouldReportMinVis(potencialMinVis,prevailingVisibility);
					return prevailingVisibility;
				}
			}
		}
		// No band qualified, so visibility is treated as unlimited.
		prevailingVisibility = Double.MAX_VALUE;
		if(potencialMaxVis!=null) maxVisibility = potencialMaxVis.distance;
		shouldReportMinVis(potencialMinVis,prevailingVisibility);
		return prevailingVisibility;

	}

	/**
	 * Walks outward from band index and returns whether the first found result on the same azimuth
	 * is non-visible. The last band is never examined: reaching it, or starting past the end,
	 * returns true.
	 */
	private boolean checkVisibilityAfterPoint(int index, double azimuth, List<List<VPCfg>> groupDistPoints){
		if(index>=groupDistPoints.size()) {
			//if is last point vis should be true
			return true;
		}
		for (int i = index; i < groupDistPoints.size(); i++) {
			if(i>=groupDistPoints.size()-1){
				//ignore the last group
				return true;
			}
			List<VPCfg> nextGroup = groupDistPoints.get(i);
			if(!nextGroup.isEmpty()) {
				List<VPCfg> sortedList = nextGroup.stream().sorted(Comparator.comparingDouble(AbstractPoint::getDistVal)).collect(Collectors.toList());
				//get point which has same direction
				Optional<VPCfg> isPointsSameAzimuth = sortedList.stream().filter(p -> p.azimuth == azimuth).findFirst();
				if(isPointsSameAzimuth.isPresent()){
					VPCfg point = isPointsSameAzimuth.get();
					String id = point.x.intValue()+"_"+point.y.intValue()+"_"+(int)point.azimuth+"_"+point.dist.value.intValue();
					PVRCfg resultVisPoint = pvrList.get(id);
					// A point without a result does not decide the check; the search moves to the
					// next band.
					if(resultVisPoint==null) continue;
					//check if is not visible
					return !resultVisPoint.isVisible;
				}
			}
		}
		throw new RuntimeException("No expected state in checkVisibilityAfterPoint. Shoul not get here!");
	}


	/**
	 * Scans bands like the forward method. When a band is mostly blocked, it instead steps back to
	 * the nearest earlier band of three or more points in which visible points outnumber blocked
	 * ones. It reports that band's farthest visible distance.
	 */
	public Double calcVisibilityForAllDirectionsDependDistBackwardCheck(){
		if(groupDistPoints==null || groupDistPoints.size()<=1){
			return null;
		}
		if(pvrList.isEmpty()) return null;
		PVRCfg potencialMinVis = null;
		PVRCfg potencialMaxVis = null;
		//find first distance group where most points are not visible
		LinkedList<List<VPCfg>> overstepGroups = new LinkedList<>();

		for (int j=0;j<groupDistPoints.size();j++) {
			List<VPCfg> group = groupDistPoints.get(j);
			int visN = 0;
			int nonvisN = 0;
			TreeSet<Double> nonVisPoint = new TreeSet<>();
			Set<String> direction = new HashSet<>();
			// Only bands with three or more points are kept for the backward walk, the current
			// band included.
			if(group.size()>=3) overstepGroups.add(group);
			for (VPCfg points : group) {
			    String id = points.getId();
				PVRCfg resultVisPoint = pvrList.get(id);
				if(resultVisPoint==null){
					log.error(null, "Error! In results not find pointId:%s  %s. Inconsistent results vs cfg",id, points.toString());
					continue;
				}
				if (resultVisPoint.isVisible){
					visN++;
					if(potencialMaxVis==null || potencialMaxVis.distance<resultVisPoint.distance){
						potencialMaxVis = resultVisPoint;
					}
				} else {
					nonvisN++;
					direction.add(String.valueOf(resultVisPoint.azimuth));
					nonVisPoint.add(resultVisPoint.distance);
					// Unlike the forward method, every nearer non-visible point becomes the
					// minimum candidate, without looking further out.
					if((potencialMinVis==null || potencialMinVis.distance>resultVisPoint.distance)){
						potencialMinVis = resultVisPoint;
					}
				}
			}
			if(nonvisN>visN){
				if(direction.size()>=4){
					// Prevailing becomes the farthest visible distance seen so far. With no
					// visible point it keeps its previous value, which may be null.
					if(potencialMaxVis!=null) prevailingVisibility =potencialMaxVis.distance;
					if(potencialMinVis!=null) shouldReportMinVis(potencialMinVis,prevailingVisibility);
					// A decision in the first or last band returns at once, without stepping back.
					if(j==groupDistPoints.size()-1||j==0) return prevailingVisibility;
					//walk back through earlier groups to find one where most points are visible
					for(int i=overstepGroups.size()-2;i>=0;i--){
						int visBCK = 0;
						int nonvisBCK = 0;
						PVRCfg potencialPrev = null;
						for(VPCfg points:overstepGroups.get(i)){
						    String id = points.getId();
							PVRCfg resultVisPoint = pvrList.get(id);
							if(resultVisPoint==null){
								log.error(null, "Error! In results not find pointId:%s  %s. Inconsistent results vs cfg",id, points.toString());
								continue;
							}
							if (resultVisPoint.isVisible){
								visBCK++;
								if(potencialPrev==null || potencialPrev.distance<resultVisPoint.distance){
									potencialPrev = resultVisPoint;
								}
							} else {
								nonvisBCK++;

							}
						}
						// The earlier band must have a strict visible majority. Its farthest
						// visible point becomes the result.
						if(potencialPrev!=null && visBCK>nonvisBCK) {
							prevailingVisibility = potencialPrev.distance;
							shouldReportMinVis(potencialMinVis,potencialPrev.distance);
							return potencialPrev.distance;
						}
					}

					log.error(null,"Error! Sem by sa lgoritmus nemal dostat");
					return prevailingVisibility;
				}
			}
		}
		// maxVisibility is set only on this path of the method. Because prevailing is MAX_VALUE
		// here, the minimum test below reduces to a distance under 5000.
		prevailingVisibility = Double.MAX_VALUE;
		if(potencialMaxVis!=null) maxVisibility = potencialMaxVis.distance;
		//report min vis only if it is below 1500 m, or below 5000 m and below the prevailing visibility
		if(potencialMinVis!=null && (potencialMinVis.distance<1500 || (potencialMinVis.distance<5000&&potencialMinVis.distance<prevailingVisibility))) {
			minVisibility = potencialMinVis.distance;
			minVisibilityDirection = (int)potencialMinVis.azimuth;
		}
		return prevailingVisibility;

	}


	/**
	 * Sets the minimum and its azimuth only when the threshold rule holds; otherwise the fields
	 * keep their values. For example, 2000 against a prevailing 3000 is reported, 2000 against
	 * 1800 is not, and 1200 always is.
	 */
	private void shouldReportMinVis(PVRCfg minVis, Double prevailing){
		if(minVis==null||prevailing==null){
			return;
		}
		//report min vis only if it is below 1500 m, or below 5000 m and below the prevailing visibility
        if(minVis.distance<1500 || (minVis.distance<5000&&minVis.distance<prevailing)) {
			minVisibility = minVis.distance;
			minVisibilityDirection = (int)minVis.azimuth;
		}
	}

	/**
	 * Return values are discarded. calcVisibility then reads each entry's visibility and direction
	 * fields.
	 */
	private void calcVisibilityForAllDirections() {
		for(int i=0;i<ipvList.size();i++){
			ImagePrevailingVisibility prevVis = ipvList.get(i);
			prevVis.getPrevailingVisibility();
		}

		for(ImagePrevailingVisibility imagePrevailingVisib:ipvList){
			imagePrevailingVisib.getPrevailingVisibility();
		}
	}

	public void calcVisibility(){
		// Too few inputs only prints a message, and the result fields stay as they were.
		if(ipvList.size()< minNumberOfDirections){
			System.out.println("Too few directions");
			return;
		}
		calcVisibilityForAllDirections();
		// Sorts by visibility in descending order, so index 0 is the largest value and the last
		// index the smallest.
		ipvList.sort((p1,p2)->{
			if(p1.visibility<p2.visibility) return 1;
			if(p1.visibility>p2.visibility) return -1;
			return 0;
		});
		// The value reached in at least half of the directions: with 8 directions the index is 3,
		// with 5 it is 2. An expected count larger than the list size throws.
		int iPrev = (int) Math.ceil(expectedNumberOfDirections / 2.0)-1;
		prevailingVisibility = ipvList.get(iPrev).visibility;
		maxVisibility = ipvList.get(0).visibility;

		// The smallest per-direction value is treated as the minimum under the same 1500/5000 rule
		// that shouldReportMinVis uses.
		if(ipvList.get(ipvList.size()-1).visibility<1500 || (ipvList.get(ipvList.size()-1).visibility<5000&&ipvList.get(ipvList.size()-1).visibility<prevailingVisibility)) {
			minVisibility = ipvList.get(ipvList.size()-1).visibility;
			minVisibilityDirection = ipvList.get(ipvList.size()-1).direction;
		}

	}

	public Double getMaxVisibility() {
		return maxVisibility;
	}

	public Double getMinVisibility() {
		return minVisibility;
	}

	public Integer getMinVisibilityDirection() {
		return minVisibilityDirection;
	}

	public Double getPrevailingVisibility() {
		return prevailingVisibility;
	}

	/**
	 * Distance-band settings that can replace the built-in boundaries.
	 */
	public static class Conf {
		private static final String CONNECTIONCFG = "/opt/ims/cfg/station/remoteObserver/prevailingVisibilityProperties.xml";

		public List<Integer> ranges;
		public Group[] groups;
		public List<List<String>> groupPoints;

		/**
		 * Reads the fixed file and, if it maps to a Conf with at least one group, fills ranges on
		 * this instance. Missing files, read errors and empty groups leave ranges null.
		 */
		public void loadCfg(Log log) {
			Conf cfg = null;
			File cfgFile = new File(CONNECTIONCFG);
			if (cfgFile.exists()) {
				try {
					Object o = X2O.mapFromXML(cfgFile);
					if (o instanceof Conf) {
						cfg = (Conf) o;
					}
					if (cfg != null && cfg.groups !=null && cfg.groups.length>0) {
						ranges = new ArrayList<>();
						for(int i=0;i<cfg.groups.length;i++){
							// Each group adds startFrom to endTo inclusive, step apart, in group
							// order. For example, {0, 800, 50} then {900, 5000, 100} gives 0, 50,
							// …, 800, 900, …, 5000. All three values are unboxed here, so each
							// must be present.
							for(int j=cfg.groups[i].startFrom;j<=cfg.groups[i].endTo;j+=cfg.groups[i].step){
								ranges.add(j);
							}
						}
						groups = cfg.groups;
					}
				} catch (IOException e) {
					log.error(null,"Error in load cfg for prevailingVisibilityProperties. %s", e.toString());
					e.printStackTrace();
				} catch (XException e) {
					log.error(null,"Error in load cfg for prevailingVisibilityProperties. %s", e.toString());
					e.printStackTrace();
				}
			}
		}

		/**
		 * One run of evenly spaced band boundaries.
		 */
		public static class Group{
			public Integer startFrom;
			public Integer endTo;
			public Integer step;

		}
	}

	/**
	 * Unit of the distances returned by the getters.
	 */
	public String getVisibilityUnit(){
		return VISIBILITY_UNIT;
	}
}
