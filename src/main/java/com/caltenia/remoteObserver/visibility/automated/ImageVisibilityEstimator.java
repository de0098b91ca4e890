/*
 * Loads an image with OpenCV and runs one PointVisibilityEstimator per configured visible point,
 * either one after another or on a fixed thread pool. Each estimator's result is collected in
 * point order, so result index i always belongs to visiblePoints index i. getResultImage relies on
 * that pairing to place each point's rectangle on a copy of the image. The BufferedImage and
 * file-saving methods only wrap getResultImage. Only the sequential getVisibility stores its list
 * for getPvrList.
 */
package com.caltenia.remoteObserver.visibility.automated;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageVisibilityEstimator {
	Mat image;
	List<VisiblePoint> visiblePoints = new ArrayList<>();
	private List<PointVisibilityResults> pvrList = null;
	private VisibilitySettings visSettings;
		
	public ImageVisibilityEstimator(String path, List<VisiblePoint> visiblePoints, String imagePrevailingVisibilityCfgPath) {
		visSettings = new VisibilitySettings(imagePrevailingVisibilityCfgPath);
		this.visiblePoints = visiblePoints;
		try {
			image = Imgcodecs.imread(path);
		} catch (Exception e) {
			System.out.println("Can't read image: " + path);
			// If reading throws, an empty Mat is used so the object can still be built.
			image = new Mat();
		}	
	}
	
	public List<PointVisibilityResults> getVisibility () {
		List<PointVisibilityResults> allPVR = new ArrayList<>();
		
		for (int i = 0; i  < visiblePoints.size(); i++) {
			System.out.print(i + "s: " + visiblePoints.get(i).getPath());
			// Every estimator gets the same image Mat and settings object, and each writes only
			// its own pvr field.
			PointVisibilityEstimator pve = new PointVisibilityEstimator(visiblePoints.get(i), image, visSettings);
			pve.getVisibility();
			allPVR.add(pve.pvr);
			System.out.println("e");
		}
		System.out.println("");
		System.out.println("Visivility estimation finish");
		pvrList = allPVR;
		return allPVR;
	}
	
	public List<PointVisibilityResults> getVisibilityMultiThread () {
		List<PointVisibilityResults> allPVR = new ArrayList<>();
		List<PointVisibilityEstimator> pves = new ArrayList<>();
		// The pool size comes from the settings. All tasks are queued before shutdown, which lets
		// queued tasks finish but accepts no new ones.
		ExecutorService executor = Executors.newFixedThreadPool(visSettings.getNumThreads());
		for (int k = 0; k < visiblePoints.size(); k++) {
			PointVisibilityEstimator pve = new PointVisibilityEstimator(visiblePoints.get(k), image, visSettings); 
			pves.add(pve);
			executor.execute(pve);
		}
		executor.shutdown();
		// Polls every 100 ms until the pool has terminated. On interrupt it stops waiting,
		// restores the interrupt flag and goes on to collect whatever each estimator's pvr holds.
		try {
			while(executor.isTerminated() == false) Thread.sleep(100);
		} catch (InterruptedException e) {
			System.out.println("Error in waiting for finich executor " + e.toString());
			e.printStackTrace();
		    Thread.currentThread().interrupt();
		}
		
		for (int i = 0; i < pves.size(); i++) {
			allPVR.add(pves.get(i).pvr);
		}		
		
		return allPVR;
	}
	
	public Mat getResultImage (List<PointVisibilityResults> allPVR) {
		Mat resImg = new Mat();
		image.copyTo(resImg);
		for (int i = 0; i < allPVR.size(); i++) {
			// Default BGR colour for points judged not visible.
			Scalar col = new Scalar(0, 100, 255);
			
			if (allPVR.get(i).isVisible)
				col = new Scalar((255 - 255 * allPVR.get(i).floatingThr / 360) / 2, 255 * allPVR.get(i).floatingThr / 360, 0);
			if (allPVR.get(i).cut.empty()) {
				System.out.println("Cut is empty result:" + allPVR.get(i).distance);
			} else if (allPVR.get(i).xShift == null || allPVR.get(i).yShift == null) {
				System.out.println("Null result:" + allPVR.get(i).distance);
			} else {
				// The box sits at the point's configured position, moved by the best shift the
				// estimator found, and keeps the point's own width and height.
				Rect roi = new Rect(visiblePoints.get(i).getX() + allPVR.get(i).xShift, visiblePoints.get(i).getY() + allPVR.get(i).yShift, visiblePoints.get(i).getWidth(), visiblePoints.get(i).getHeight());
				Imgproc.rectangle(resImg, roi.tl(), roi.br(), col, 1);
				
				if (allPVR.get(i).isVisible) {
					// A solid green patch is copied through the edges mask, so only the matched
					// edge pixels inside the box are painted.
					Mat mono = new Mat(roi.height, roi.width, resImg.type(), new Scalar(0, 255, 0));
					mono.copyTo(new Mat(resImg, roi), allPVR.get(i).edges);
				}
			}
		}
		return resImg;
	}
	
	public BufferedImage getResultBufferedImage (List<PointVisibilityResults> allPVR) {
		Mat resultImage = getResultImage(allPVR);
		return VisibilityUtils.toBufferedImage(resultImage);
	}
	
	public void saveResultImage (List<PointVisibilityResults> allPVR, String path) {
		Imgcodecs.imwrite(path, getResultImage(allPVR));
	}
	
	public List<PointVisibilityResults> getPvrList() {
		return pvrList;
	}
	
}
