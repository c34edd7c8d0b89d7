/*
 * Holds up to four strings; each constructor fills root, then sub, then type, then url, in that
 * order, and leaves the fields it is not given null.
 */
package ua.renvato;

public class ArrayAsoc {

	public String root;
	public String sub;
	public String url;
	public String type;
	
	public ArrayAsoc(String _root){
		root = _root;
	}
	public ArrayAsoc(String _root, String _sub){
		root = _root;
		sub = _sub;
	}
	public ArrayAsoc(String _root, String _sub, String _type){
		root = _root;
		sub = _sub;
		type = _type;
	}
	public ArrayAsoc(String _root, String _sub, String _type, String _url){
		root = _root;
		sub = _sub;
		type = _type;
		url = _url;
	}
}
