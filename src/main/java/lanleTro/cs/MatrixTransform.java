package lanleTro.cs;

import java.util.ArrayList;

public class MatrixTransform  {

	protected int numCol; // Number of columns in the matrix representation.
	protected int numRow; // Number of rows in the matrix representation.
	protected ArrayList<Double> elt; // Elements of the transformation, arranged as row major.
	
	/** 
        Constructs a matrix transformation.
        @param numCol Number of columns of the matrix.
        @param numRow Number of rows of the matrix.
        @param elt Elements of the matrix, arranged as row major.
	*/
	public MatrixTransform(int numCol, int numRow, ArrayList<Double> elt){
	        // Negative sizes become 0. elt needs at least numRow * numCol values, or get throws
	        // IndexOutOfBoundsException during transform.
	        this.numCol = (numCol > 0 ? numCol : 0);
   		this.numRow = (numRow > 0 ? numRow : 0);
   		// A non-null list is kept as given, so later changes to it change the matrix.
   		this.elt = (elt == null ? (new ArrayList<Double>()) : elt);
	}	
	
	public MatrixTransform(int numCol, int numRow, double[] elt){
	        this.numCol = (numCol > 0 ? numCol : 0);
   		this.numRow = (numRow > 0 ? numRow : 0);
   		this.elt = new ArrayList<Double>();
   		// A null array throws NullPointerException here.
   		for (int i = 0; i < elt.length; i++) {
   			this.elt.add(Double.valueOf(elt[i]));
   		}
	}	
	
	/**
	  This matrix transformation's version of <code>transform</code>.
         @param srcPts an array containing points to be converted.
         @param srcOff where to start in the source array.
         @param dstPts an array to put the transformed points into.
         @param dstOff Where to start storing the first point in dst.
         @param numPts how many points to convert.
	*/
	public void transformMatrix(ArrayList<Double> srcPts, int srcOff, ArrayList<Double> dstPts, int dstOff, int numPts) {

		int numPtsB = numPts;
		int srcOffB = srcOff;
		int dstOffB = dstOff;
		
		// The last column holds translations and the last row gives the homogeneous w, so a 3 by 3
		// matrix maps 2D points to 2D points.
		int inputDimension = numCol - 1;
        int outputDimension = numRow - 1;
        
        ArrayList<Double> buffer = new ArrayList<Double>();  
        
        // equals compares contents, so a different list with equal values also takes the copy
        // path.
        if (srcPts.equals(dstPts)) {
        	double dimD = (double)(numPtsB*inputDimension + srcOffB);
        	if (dimD > dstOffB && (inputDimension >= outputDimension ? (dstOffB > srcOffB) : ((numPtsB)*outputDimension + dstOffB)>dimD))
            {
        		// Copy the input into a working array. This code will
               	// not execute in the typical case srcPts != dstPts 
               	ArrayList<Double> newSource = new ArrayList<Double>();
               	int ii = 0;
                for (int kk = srcOffB; kk < dstPts.size(); kk++) {
                	if (ii < newSource.size()) {
                		newSource.remove(ii);
                	}
                	newSource.add(ii, dstPts.get(kk));
                	ii++;
                }
                srcOffB = 0;
               	srcPts = newSource;
                
            }
        }

		while (--numPtsB >= 0) {

		    int mix = 0;  // matrix index

		    for (int j = 0; j < numRow; ++j) {
		      // Row j starts at j * numCol. For numCol 3 its translation is at index 3j + 2, and
		      // the ++mix below steps past it.
		      double sum = elt.get(mix + inputDimension);  // Sum the translation elements
		      for (int i = 0; i < inputDimension ; ++i) {
		    	double srcValue = srcPts.get(srcOffB+i);
		        sum += elt.get(mix++) * srcValue;
		      }
		      if (j < buffer.size()) {
		    	  buffer.remove(j);
		      }
		      buffer.add(j, Double.valueOf(sum));
		      ++mix;
		    }

		    // Perform homogeneous division by w
		    double w = buffer.get(outputDimension).doubleValue();
		    
		    // A w of zero gives infinite or NaN output. An affine last row of 0, 0, 1 gives w = 1.
		    for(int j = 0; j < outputDimension; ++j) {
		    	 if (dstOffB < dstPts.size()) {
		    	     dstPts.remove(dstOffB);
		         }
		         dstPts.add(dstOffB++, Double.valueOf((double)(buffer.get(j)/w)));
		    }
		    // Only the source offset advances here; the destination offset already moved with each
		    // write.
		    srcOffB += inputDimension;
		}

	}

}
