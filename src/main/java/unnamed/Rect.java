/*
 * Axis-aligned rectangle that stores its right edge at construction and can be chained through
 * next.
 */
package unnamed;

public class Rect{
 public int x;
 public int y;
 public int width;
 public int height;
 public int right;
 public Rect next;
 public Rect(int x, int y, int width, int height){
  this.x = x;
  this.y = y;
  this.width = width;
  this.height = height;
  this.right = (x + width);
 }
 
}
