/*
 * Exercises automated visibility from camera images. CreateVP turns a CSV of points into
 * per-azimuth XML configurations, and ImageVisibilityHandler matches each point's template against
 * an image and writes per-point results. CorrectHistoricalXML fills results of an older format
 * from those configurations, Visibility combines results from several directions, and
 * VisibilityDescriptionCfg keeps labelled views in LocalSpace and the database. setUp builds the
 * shared inputs once in a temporary folder: a camera image, one edge template and
 * VPConfig-045.xml. The tests write further files into the same folder.
 */
package com.caltenia.remoteObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltenia.agentspace.LocalSpace;
import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.ims.data.Length;
import com.caltenia.log.Log;
import com.caltenia.remoteObserver.visibility.VisibilityDescriptionCfg;
import com.caltenia.remoteObserver.visibility.VisibilityDescriptionCfg.VisibilityInfo;
import com.caltenia.remoteObserver.visibility.VisibilityPoint;
import com.caltenia.remoteObserver.visibility.automated.CorrectHistoricalXML;
import com.caltenia.remoteObserver.visibility.automated.CreateVP;
import com.caltenia.remoteObserver.visibility.automated.ImageVisibilityHandler;
import com.caltenia.remoteObserver.visibility.automated.PointVisibilityResults;
import com.caltenia.remoteObserver.visibility.automated.PointVisibilityResultsCfg;
import com.caltenia.remoteObserver.visibility.automated.PointVisibilityResultsCfg.PVRCfg;
import com.caltenia.remoteObserver.visibility.automated.Visibility;
import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg;
import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg.VPCfg;
import com.caltenia.util.CreateAllTablesOnReadOnlyStandby;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * A 200 x 200 camera image with a white square at 70..99; the point at 50,50 sees its outline,
 * the point at 130,130 sees nothing.
 */
public class VisibilityTest {

	/**
	 * Shared by all tests and set once in setUp.
	 */
	static File dir, image, edge, ipvCfg;

	@BeforeClass
	public static void setUp() throws Exception {
		// The OpenCV native library must be loaded before any Mat is created.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		dir = Files.createTempDirectory("visibility").toFile();
		Mat img = Mat.zeros(200, 200, CvType.CV_8UC3);
		// Thickness -1 fills the rectangle, giving a solid white square on black.
		Imgproc.rectangle(img, new Point(70, 70), new Point(99, 99), new Scalar(255, 255, 255), -1);
		image = new File(dir, "camera.png");
		Imgcodecs.imwrite(image.getPath(), img);
		Mat outline = Mat.zeros(60, 60, CvType.CV_8UC1);
		// A one-pixel white outline, 30 × 30 pixels, inside a 60 × 60 single-channel template.
		Imgproc.rectangle(outline, new Point(20, 20), new Point(49, 49), new Scalar(255), 1);
		edge = new File(dir, "edge.png");
		Imgcodecs.imwrite(edge.getPath(), outline);

		// Relative path, resolved against the working directory.
		ipvCfg = new File("../cfg/station/remoteObserver/ImagePrevailingVisibilityCfg.xml");

		File csv = new File(dir, "points.csv");
		// A header row, then two points using the same template: one at 50,50 with 500 m and one
		// at 130,130 with 2000 m, both at azimuth 45.
		Files.write(csv.toPath(), Arrays.asList("path;x;y;dist;azimuth", edge + ";50;50;500;45", edge + ";130;130;2000;45"));
		// Writes VPConfig-045.xml into dir, named after the azimuth with three digits.
		CreateVP.main(new String[] { csv.getPath(), dir.getPath(), "false" });
	}

	@Test
	public void createVPWritesTheCsvPointsNamedByAzimuth() {
		VisiblePointsCfg vpc = new VisiblePointsCfg();
		vpc.getCfg(new File(dir, "VPConfig-045.xml"));
		assertEquals(2, vpc.vpList.size());
		// Point ids join x, y, azimuth and distance with underscores.
		assertEquals("130_130_45_2000", vpc.vpList.get(1).getId());
		assertEquals(edge.getPath(), vpc.vpList.get(0).path);
	}

	@Test
	public void handlerFindsTheVisiblePointAndCorrectionFillsOldResults() throws Exception {
		File out = new File(dir, "out");
		out.mkdirs();
		// The third argument names the result files, here the .xml and .png in out; the two folder
		// arguments give the point configurations and the prevailing-visibility settings.
		ImageVisibilityHandler.main(new String[] { image.getPath(), out.getPath(), "IMSGEN_VISIBILITY_090045_1", "X-045", "1",
				dir.getPath(), ipvCfg.getPath() });
		PointVisibilityResultsCfg res = new PointVisibilityResultsCfg();
		res.getCfg(new File(out, "IMSGEN_VISIBILITY_090045_1.xml"));
		assertEquals(45, res.direction);
		assertTrue(res.pvrList.get(0).isVisible);
		// The point at 50,50 is found with an xShift of 0.
		assertEquals(Integer.valueOf(0), res.pvrList.get(0).xShift);
		assertFalse(res.pvrList.get(1).isVisible);
		// The width, 60, is the template's width.
		assertEquals(60, res.pvrList.get(1).width);
		assertTrue(new File(out, "IMSGEN_VISIBILITY_090045_1.png").length() > 0);

		// results of the old format know neither their direction nor their points
		File old = new File(dir, "old/2020");
		old.mkdirs();
		// Two empty results with direction 0, as the old format leaves them.
		new PointVisibilityResultsCfg(Arrays.asList(new PointVisibilityResults(), new PointVisibilityResults()), 0)
				.makeCfg(new File(old, "IMSGEN_VISIBILITY_090045_7.xml"));
		File fixed = new File(dir, "fixed");
		// "format" selects the mode, dir supplies VPConfig-045.xml, and the 2020 subfolder is kept
		// below fixed.
		CorrectHistoricalXML.main(new String[] { new File(dir, "old").getPath(), fixed.getPath(), "format", dir.getPath() });
		res.getCfg(new File(fixed, "2020/IMSGEN_VISIBILITY_090045_7.xml"));
		assertEquals(45, res.direction);
		// The distance and x of the second point come from the 2000 m point at 130,130 in
		// VPConfig-045.xml.
		assertEquals(2000.0, res.pvrList.get(1).distance, 0);
		assertEquals(130, res.pvrList.get(1).x);
	}

	@Test
	public void configIsReadFromXmlOrJson() throws Exception {
		File json = new File(dir, "VPConfig-090.json");
		// dist is an object of value and unit, the way a Length appears in JSON.
		Files.write(json.toPath(), Arrays.asList(
				"{\"vpList\":[{\"x\":5,\"y\":6,\"dist\":{\"value\":700.0,\"unit\":\"m\"},\"azimuth\":90,\"path\":\"p.png\"}]}"));
		// getConfig reads either format; 700.0 m appears as 700 in the id.
		assertEquals("5_6_90_700", Config.getConfig(json, VisiblePointsCfg.class).vpList.get(0).getId());
		assertEquals(2, Config.getConfig(new File(dir, "VPConfig-045.xml"), VisiblePointsCfg.class).vpList.size());
	}

	/**
	 * Eight directions with points at 500 and 1000 m that are seen, except at 1000 m towards 90,
	 * and at 2000 m that are not.
	 */
	@Test
	public void prevailingAndMinimumVisibilityFromAllDirections() throws Exception {
		File cfgDir = new File(dir, "directions");
		cfgDir.mkdirs();
		File[] results = new File[8];
		for (int d = 0; d < 8; d++) {
			VisiblePointsCfg vpc = new VisiblePointsCfg();
			PointVisibilityResultsCfg pvr = new PointVisibilityResultsCfg();
			pvr.direction = d * 45;
			for (int dist : new int[] { 500, 1000, 2000 }) {
				// Screen rows are derived from distance: y = 2000 - dist / 10 gives 1950, 1900 and
				// 1800 for 500, 1000 and 2000 m.
				vpc.add(960, 2000 - dist / 10, dist, d * 45, "p.png");
				PVRCfg p = new PVRCfg();
				p.x = 960;
				p.y = 2000 - dist / 10;
				p.azimuth = d * 45;
				p.distance = (double) dist;
				p.xShift = p.yShift = 0;
				p.floatingThr = 40.0;
				// && binds before ||, so 500 m is always seen, and 1000 m is seen everywhere
				// except d = 2, which is 90 degrees.
				p.isVisible = dist == 500 || dist == 1000 && d != 2;
				pvr.pvrList.add(p);
			}
			// One point configuration per direction in cfgDir, named like CreateVP's output, e.g.
			// VPConfig-090.xml for d = 2.
			vpc.makeCfg(new File(cfgDir, String.format("VPConfig-%03d.xml", d * 45)));
			results[d] = new File(dir, "result" + d + ".xml");
			pvr.makeCfg(results[d]);
		}
		Visibility vis = new Visibility(new Log("VisibilityTest"), cfgDir.getPath());
		vis.initVisibility(results, 8, 7, ipvCfg.getPath());
		// The expected values follow the javadoc setup, with 90 degrees, blocked at 1000 m,
		// reported as the minimum direction.
		assertEquals(2000.0, vis.calcVisibilityForAllDirectionsDependDist(), 0);
		assertEquals(1000.0, vis.getMaxVisibility(), 0);
		assertEquals(1000.0, vis.getMinVisibility(), 0);
		assertEquals(Integer.valueOf(90), vis.getMinVisibilityDirection());

		// The test loads the results again before each calculation.
		vis.initVisibility(results, 8, 7, ipvCfg.getPath());
		vis.calcVisibility();
		assertEquals(2000.0, vis.getPrevailingVisibility(), 0);
		assertEquals(1000.0, vis.getMinVisibility(), 0);
		assertEquals(Integer.valueOf(90), vis.getMinVisibilityDirection());

		vis.initVisibility(Arrays.copyOf(results, 6), 8, 7, ipvCfg.getPath());
		// With only six of the eight directions given, nothing is computed and null is returned.
		assertNull(vis.calcVisibilityForAllDirectionsDependDist());

		// five directions, three of them (90, 135, 180) seeing no farther than 500 m: the
		// prevailing visibility is reached in at least three
		File[] five = Arrays.copyOf(results, 5);
		for (int d = 3; d < 5; d++) {
			PointVisibilityResultsCfg pvr = new PointVisibilityResultsCfg().getCfg(results[d]);
			pvr.pvrList.get(1).isVisible = false;
			// The changed results go to new files that replace entries only in the copy, so
			// results keeps the originals.
			pvr.makeCfg(five[d] = new File(dir, "short" + d + ".xml"));
		}
		vis.initVisibility(five, 5, 5, ipvCfg.getPath());
		vis.calcVisibility();
		assertEquals(1000.0, vis.getPrevailingVisibility(), 0);
	}

	@Test
	public void descriptionIsConfiguredSavedAndEvaluated() throws Exception {
		// Creates the tables that the per-time saves below write to.
		CreateAllTablesOnReadOnlyStandby.main(new String[0]);
		VisibilityDescriptionCfg cfg = new VisibilityDescriptionCfg();
		cfg.visibilityPoints = new VisibilityPoint[4];
		for (int i = 0; i < 4; i++) {
			VisibilityPoint p = new VisibilityPoint(0.0, i * 90.0);
			VisibilityPoint.Label l = new VisibilityPoint.Label(10.0 * i, 5.0, "L" + i, VisibilityDescriptionCfg.VISIBILITY_VISIBLE);
			// Each label gets a distance of 1000, 2000, 3000 or 4000 m for points 0 to 3.
			l.dist = new Length(1000.0 * (i + 1), "m");
			p.labels = new VisibilityPoint.Label[] { l };
			p.idealVisibImagePerType = new VisibilityPoint.IdealVisibImage[0];
			cfg.visibilityPoints[i] = p;
		}
		File file = new File(dir, "visibilityConf.xml");
		X2O.mapToXML(file, cfg);
		// Registering the file places the configuration in LocalSpace under BLOCK_NAME, where the
		// description calls read it.
		LoaderAgent.register(new LoaderAgent.Item(VisibilityDescriptionCfg.BLOCK_NAME, file.getPath(), VisibilityDescriptionCfg.class, true), null);

		// No description has been saved for time -5, so the labels come back with visibility not
		// set.
		VisibilityPoint[] points = VisibilityDescriptionCfg.getVisibilityDesc(-5L);
		assertEquals(VisibilityDescriptionCfg.VISIBILITY_NOT_SET, points[0].labels[0].visibility);
		points[3].labels[0].label = "renamed";
		// Saving the configuration rewrites the XML file and updates the LocalSpace block, as both
		// checks below show.
		VisibilityDescriptionCfg.saveVisibilityDescCfg(points);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("renamed"));
		assertEquals("renamed", ((VisibilityDescriptionCfg) LocalSpace.getInstance().read(VisibilityDescriptionCfg.BLOCK_NAME)).visibilityPoints[3].labels[0].label);

		long time = System.currentTimeMillis();
		for (VisibilityPoint p : points)
			p.labels[0].visibility = VisibilityDescriptionCfg.VISIBILITY_VISIBLE;
		// Saves each label's visibility under this time; it reads back unchanged, including the
		// new label name.
		VisibilityDescriptionCfg.saveVisibilityDesc(time, points);
		VisibilityPoint[] saved = VisibilityDescriptionCfg.getVisibilityDesc(time);
		assertEquals(VisibilityDescriptionCfg.VISIBILITY_VISIBLE, saved[2].labels[0].visibility);
		assertEquals("renamed", saved[3].labels[0].label);

		VisibilityInfo info = VisibilityDescriptionCfg.getPrevailingVisibility(saved);
		// With every label seen, the test expects a prevailing 1000 m and direction code N.
		assertEquals(1000.0, info.prevailingVis.value, 0);
		assertEquals("N", info.dirVis.code);
		VisibilityDescriptionCfg.saveVisibilityInfo(time, info);
		assertEquals(1000.0, VisibilityDescriptionCfg.getVisibilityInfo(time).minVis.value, 0);
		saved[0].labels[0].visibility = VisibilityDescriptionCfg.VISIBILITY_OBSCURED;
		// One obscured label makes the prevailing visibility undefined, so null is returned.
		assertNull(VisibilityDescriptionCfg.getPrevailingVisibility(saved));
	}
}
