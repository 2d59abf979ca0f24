package com.android.gsl_map_lib.graphicobject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

/**
 * Class which represents a TextGraphicObject.
 *
 */
public class TextGraphicObject extends GraphicObject {
	
	protected Paint _paint;
	private ArrayList<String> _lines = new ArrayList<String>();
	/**
	 * Separator used by _initLines to split the text into drawn lines.
	 */
	private String _newLine = "\n";

	
	/**Constructor : creates a new TextGraphicObject.
	 * @param text
	 */
	public TextGraphicObject(String text) {
		super(null);

		_initLines(text);
		_initPaint();
	}

	/**	Constructor : creates a new TextGraphicObject, placed at x;y position.
	 * @param text : text to display on the Map
	 * @param x : x position coordinate
	 * @param y : y position coordinate 
	 */
	public TextGraphicObject(String text, int x, int y) {
		super(null, x, y);

		_initLines(text);
		_initPaint();
	}
	/**
	 * The given Paint is kept as is; _initPaint is not called, so no default style is applied.
	 */
	public TextGraphicObject(String text, int x, int y, Paint paint) {
		super(null, x, y);
		_initLines(text);
		_paint = paint;
	}
	public TextGraphicObject(String text,Paint paint) {
		super(null);
		_initLines(text);
		_paint = paint;
	}
	
	/**
	 * Splits the text on _newLine into _lines, in order; "a\nb" gives ["a","b"]. The text must not
	 * be null.
	 */
	protected void _initLines(String text) {
		String tmpText =null;
		String tmpLine = null;
		if(text.indexOf(_newLine) < 0){
			tmpLine = text;
		}else{
			tmpLine = text.substring(0, text.indexOf(_newLine));
			tmpText=text.substring(text.indexOf(_newLine)+_newLine.length(),text.length());
		}

		while(tmpLine != null){
			_lines.add(tmpLine);
			if(tmpText != null && !tmpText.equals("")){
				if(tmpText.indexOf(_newLine)>=0){
					tmpLine=tmpText.substring(0, tmpText.indexOf(_newLine));
					tmpText=tmpText.substring(tmpText.indexOf(_newLine)+_newLine.length(),tmpText.length());
				}else{
					tmpLine=tmpText;
					tmpText=null;
				}
			}else{
				tmpLine=null;
				tmpText=null;
			}
		}
	}

	protected void _initPaint() {
		_paint = new Paint();
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(1);
		// These defaults apply only to the constructors that take no Paint.
		_paint.setTextSize(15);
	}
	
	/**
	 * Function that provides the drawing of the current graphicObject onto the (on main) screen canvas.
	 *	@param c <b>Canvas</b> attribute of the graphic object.
	 */
	public void draw(Canvas c){
		// The base object draws first, so the text is painted over it.
		super.draw(c);
		// drawText treats y as the baseline, so the first line's baseline sits on the anchor
		// pixel.
		_drawText(c,_pixel.getX(),_pixel.getY());
	}

	/**Function that provides the drawing of the current graphicObject onto the (on main) screen canvas.
	 * @param c : <b>Canvas</b>
	 * @param dispX : Display X coordinate.
	 * @param dispY : Display Y coordinate.
	 */
	public void draw(Canvas c, int dispX, int dispY){
		super.draw(c,dispX,dispY);
		_drawText(c,_pixel.getX()+dispX,_pixel.getY()+dispY);
	}

	/** Function that provides the drawing of the current text onto the (on main) screen canvas.
	 * @param c : <b>Canvas</b>
	 * @param dispX : Display X coordinate.
	 * @param dispY : Display Y coordinate.
	 */
	protected void _drawText(Canvas c,int dispX,int dispY){
		int l=_lines.size() ;
		int posY = dispY;
		for(int i=0; i<l;i++){
			synchronized (c) {
				c.drawText(_lines.get(i),dispX, posY, _paint);
			}
			// Lines are spaced by the text size plus 5. The default size of 15 puts baselines 20
			// pixels apart.
			posY+= (_paint.getTextSize() + 5);
		}
	}
	
	@Override
	public void destroy(){
		// After destroy, _lines and _paint are null, so draw must not be called again.
		super.destroy();
		if(_lines != null){
			_lines.clear();
		}
		_lines = null;
		_newLine = null;
		_paint = null;
	}

}
