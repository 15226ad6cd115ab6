/*
 * Wraps text for a dialog in which the first line may start partway across, then measures the
 * width left after the last line. If the first line has at least 12 pixels, it is wrapped to that
 * width and the rest to the full inner width; otherwise all text wraps to the inner width.
 * assignIndices then numbers the lines consecutively.
 */
package unnamed;

public class WrappedText {
	public String[] lines;
	
	public int x;
	public int width;
	public int slack;
	
	public int[] indices;
	
	public WrappedText(int leftOffset, String text, int firstLineLen, int offset, int maxWidth){
		x = leftOffset;
				
		String first = null;
		TextLines full = null;
		
		if(firstLineLen < 12){
			full = Gfx.wrapText(text, maxWidth - (DialogBox.getOffsetX() << 1) - 2);			
			lines = new String[full.size];
			full.copyTo(lines);
		} else{
			full = Gfx.wrapText(text, firstLineLen);
			first = (String)full.get(0);
			
			if(full.size > 1){
				text = text.substring(first.length());
				
				full.clear();
				full.add(first);
				Gfx.wrapTextInto(full, text, maxWidth - (DialogBox.getOffsetX() << 1) - 2);
				
				lines = new String[full.size];
				full.copyTo(lines);
			} else{
				//whole text fits on the first line
				lines = new String[] { first };
			}
		}
		
		if(text.length() > 0 && text.charAt(text.length() - 1) == '\n'){
			width = maxWidth;
		} else{
			if(lines.length == 1)
				width = GameCanvas.textWidth(lines[0]) + offset;
			else
				width = GameCanvas.textWidth(lines[lines.length - 1]);
		}
		
		slack = maxWidth - width - (DialogBox.getOffsetX() << 1) - 2;
		
		// A remainder under 12 pixels counts as no room, so both fields become zero.
		if(slack < 12 ) {
			slack = 0;
			width = 0;
		}
	}
	
	public final String toString(){
		String text;
		
		text = indices[0] + ":" + lines[0];
		
		for(int i = 1; i < lines.length; i++)
			text += ("\n" + indices[i] + ":" + lines[i]);
		
		return text + ' ';
	}
	
	public final int assignIndices(int h){
		indices = new int[lines.length];
		
		for(int i = 0; i < lines.length; i++)
			indices[i] = h++;
		
		// With slack left, the returned counter equals this last line's index, so the next
		// numbered line shares it.
		return slack == 0 ? h : h - 1;
	}
	
}
