/*
 * Offers a no-op addNotify and creates blank Images of a given size.
 */
package weldemex.miniawt;

public class Frame {
	public void addNotify()
	{
		// nothing
	}
	public Image createImage(int width, int height)
	{
		return new Image(width,height);
	}
}
