package app.paint;

import java.awt.Polygon;

/** Holds points of a selection path that can be
 * managed visually.
 */
public class SelectionPath
{
   /** control points of the path */
   protected Polygon controlPoints;

   /** interpolated curve between points */
   public Polygon curvePoints;

   /**
    * Index into controlPoints of the selected point, or -1 when none is selected. Move and remove
    * act only on this point.
    */
   protected int nearestIndex = -1;

   /**
    * Squared pick radius: a point is hit only when its squared distance is below 36, that is,
    * closer than 6 pixels.
    */
   static final int hitRadiusSq = 6 * 6;

   final int samplesPerSegment = 12;

   public SelectionPath()
   {
      reset();
   }

   public void reset()
   {
      nearestIndex = -1;
      controlPoints = new Polygon();
      curvePoints = new Polygon();
   }

   /** find the index of the point nearest to x,y */
   public int findPoint(int x, int y)
   {
      int bestd = Integer.MAX_VALUE;
      // A miss clears the selection. The strict comparison keeps the lowest index among equally
      // near points.
      nearestIndex = -1;
      for(int i = 0; i < controlPoints.npoints; ++i)
      {
         int d = square(controlPoints.xpoints[i] - x)
                 + square(controlPoints.ypoints[i] - y);
         if( d < bestd && d < hitRadiusSq )
         {
             bestd = d;
             nearestIndex = i;
         }
      }
      return nearestIndex;
   }

   static int square(int val)
   {
      return val * val;
   }

   /** add a new point */
   public int addPoint(int x, int y)
   {
      controlPoints.addPoint(x, y);
      // The added point becomes the selection.
      return nearestIndex = controlPoints.npoints - 1;
   }

   /** Move the currently selected point to x,y */
   public void movePoint(int x, int y)
   {
      if(nearestIndex >= 0)
      {
         controlPoints.xpoints[nearestIndex] = x;
         controlPoints.ypoints[nearestIndex] = y;
      }
   }

   /** remove the currently selected point */
   public void removeSelectedPoint()
   {
      if(nearestIndex >= 0)
      {
         // Shrinking the count first makes the loop stop at the new count, so i+1 reads at most
         // the old last point.
         --controlPoints.npoints;
         for(int i = nearestIndex; i < controlPoints.npoints; ++i)
         {
            controlPoints.xpoints[i] = controlPoints.xpoints[i+1];
            controlPoints.ypoints[i] = controlPoints.ypoints[i+1];
         }
         // The removed point was the selection, so none is selected now.
         nearestIndex = -1;
      }
   }

   /** natural cubic spline segments through pts, solved as a tridiagonal system */
   CubicSegment[] computeSplines(int n, int[] pts)
   {
      // n is the number of segments, and only pts[0..n] are read, so a polygon's larger backing
      // array can be passed. The end derivatives D satisfy 2D0+D1, Di-1+4Di+Di+1 and Dn-1+2Dn
      // equal to three times the neighbouring differences. gam holds the elimination factors, u
      // the forward sweep and r the solved derivatives.
      float[] gam = new float[n+1];
      float[] u = new float[n+1];
      float[] r = new float[n+1];

      gam[0] = 1.0f/2.0f;
      for (int i = 1; i < n; i++)
         gam[i] = 1/(4-gam[i-1]);
      gam[n] = 1/(2-gam[n-1]);

      u[0] = 3*(pts[1]-pts[0])*gam[0];
      for (int i = 1; i < n; i++)
         u[i] = (3*(pts[i+1]-pts[i-1])-u[i-1])*gam[i];
      u[n] = (3*(pts[n]-pts[n-1])-u[n-1])*gam[n];

      r[n] = u[n];
      for (int i = n-1; i >= 0; i--)
         r[i] = u[i] - gam[i]*r[i+1];

      CubicSegment[] chunks = new CubicSegment[n];

      // Each segment runs t from 0 to 1, giving pts[i] at 0 and pts[i+1] at 1. With pts {0, 10}
      // and n 1, r is {10, 10} and the segment is 10t.
      for (int i = 0; i < n; i++)
         chunks[i] = new CubicSegment(
            pts[i],
            r[i],
            3*(pts[i+1]-pts[i])-2*r[i]-r[i+1],
            2*(pts[i]-pts[i+1])+r[i]+r[i+1]);

      return chunks;
   }

   public class CubicSegment
   {
      float constant, linear, quadratic, cubic;

      public CubicSegment(float constant, float linear, float quadratic, float cubic)
      {
         this.constant = constant;
         this.linear = linear;
         this.quadratic = quadratic;
         this.cubic = cubic;
      }

      // evaluate f(x) for a given x on a segment
      public float evaluate(float x)
      {
         return ((cubic * x + quadratic) * x + linear) * x + constant;
      }
   }

   public void finish()
   {
      // With fewer than two points, curvePoints is left as it was.
      if(controlPoints.npoints < 2) // degenerate
         return;

      CubicSegment[] xresults = computeSplines(controlPoints.npoints-1, controlPoints.xpoints);
      CubicSegment[] yresults = computeSplines(controlPoints.npoints-1, controlPoints.ypoints);
      curvePoints = new Polygon();
      // The start of segment 0 is added once. Each segment then adds t = 1/12 through 12/12, and
      // its end doubles as the next segment's start, so 3 control points give 1 + 2*12 = 25 curve
      // points.
      curvePoints.addPoint(Math.round(xresults[0].evaluate(0)), Math.round(yresults[0].evaluate(0)));
      for(int i = 0; i < xresults.length; ++i)
      {
         for(int j = 1; j <= samplesPerSegment; ++j)
         {
            float mu = (float)j / (float)samplesPerSegment;
            curvePoints.addPoint(Math.round(xresults[i].evaluate(mu)), Math.round(yresults[i].evaluate(mu)));
         }
      }
   }
}
