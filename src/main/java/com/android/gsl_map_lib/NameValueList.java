package com.android.gsl_map_lib;

import java.util.ArrayList;

public class NameValueList {
	/**
	 * List of names and values
	 */
	protected ArrayList<NameValue> _list=null;
	
	public NameValueList(){
		_list=new ArrayList<NameValue>();
	}
	
	public NameValueList(String name, Object value){
		_list=new ArrayList<NameValue>();
		_list.add(new NameValue(name,value));
	}
	
	public void addValue(String name, Object value){
		//Defines an auxiliary value
		int l = _list.size();
		//Check is the value exists to update
		boolean found = false;		
		for (int i =0;i<l&&!found;i++){
			// Names are kept unique: an existing entry is updated in place. Neither the given name
			// nor a stored name may be null.
			if (_list.get(i).getName().compareTo(name)==0){
				found = true;
				_list.get(i).setValue(value);
			}
		}
		//Check if it must be added
		if (!found){
			_list.add(new NameValue(name,value));
		}
	}
	
	public Object getValue(String name){
		Object o=null;
		int l = _list.size();
		//Look for the value with the given name
		boolean found = false;		
		// The loop runs to the end and returns the last match. Since addValue keeps names unique,
		// there is at most one. null means the name is missing or its value is null.
		for (int i =0;i<l&&!found;i++){
			if (_list.get(i).getName().compareTo(name)==0){
				o=_list.get(i).getValue();
			}
		}
		return o;
	}
	/**
	 * Return the desired index element
	 * @param index
	 * @return The found NameValue, returns null if it does not exist
	 */
	public NameValue getElement(int index) {
		NameValue element=null;
		//Check the index
		if(index>=0&&index<_list.size()){
			element=_list.get(index);
		}
		return element;
	}

	/**
	 * Return the number of elements of the current list
	 * @return
	 */
	public int getSize() {
		return _list.size();
	}
	
	/**
	 * Remove all the elements of the current list
	 */
	public void clear(){
		_list.clear();
	}
}
