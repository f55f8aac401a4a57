/*
 * Static wrappers over the JavaCPP OpenCV bindings for finding straight lines in an image. An
 * image is loaded as grayscale, and a single-channel image of the same size is allocated for the
 * output. Canny edge detection writes into that image, and the probabilistic Hough transform then
 * reads it, using a memory storage, to produce line segments. Mat read and write go through the
 * newer imgcodecs API.
 */
package com.ixtavan.storm.sun.common.util;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_core.CvMemStorage;
import org.bytedeco.javacpp.opencv_core.CvSeq;
import org.bytedeco.javacpp.opencv_core.CvSize;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_imgcodecs;
import org.bytedeco.javacpp.opencv_imgproc;

public class OpenCVUtil {

	public static IplImage loadImage(String path) {
		return opencv_imgcodecs.cvLoadImage(path, opencv_imgcodecs.CV_LOAD_IMAGE_GRAYSCALE);
	}

	/**
	 * 边框检测
	 * 
	 * @param src
	 * @param dst
	 */
	public static void Canny(IplImage src, IplImage dst) {
		// Pixels with a gradient above 200 start an edge, and pixels above 50 extend one; 5 is the
		// Sobel aperture size. dst must be single-channel and the same size as src.
		opencv_imgproc.cvCanny(src, dst, 50, 200, 5);
	}

	public static IplImage createImage(CvSize size, int depth) {
		// Always one channel, which matches the grayscale input and the Canny output.
		return opencv_core.cvCreateImage(size, depth, 1);
	}

	public static CvSize getSize(IplImage img) {
		return opencv_core.cvGetSize(img);
	}

	public static CvMemStorage createStorage() {
		// Block size 0 makes OpenCV use its default block size.
		return opencv_core.cvCreateMemStorage(0);
	}

	public static CvSeq houghLines(IplImage dst, CvMemStorage storage) {
		// Settings are 1 pixel rho, 1 degree theta, 40 accumulator votes, 50 pixels minimum length
		// and 10 pixels maximum gap; the segments live in storage.
		return opencv_imgproc.cvHoughLines2(dst, storage, opencv_imgproc.CV_HOUGH_PROBABILISTIC, 1, Math.PI / 180, 40,
				50, 10, 0, Math.PI);
	}

	public static Mat readMat(String filename) {
		return opencv_imgcodecs.imread(filename);
	}

	public static void writeMat(String filename, Mat subImg) {
		opencv_imgcodecs.imwrite(filename, subImg);
	}
}
