package com.zalnovio.app.data.initialization;

import com.zalnovio.app.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * A helper class to appl colors to the JSON template file.
 *
 */
public class ColorsEngine {
	/**
	 * This method will run recursively across the template file and each time it will find the color tag it will perform
	 * operations on the template and the other colors file
	 * 
	 * @param JSONObject - Template
	 * @param JSONObject - Color
	 * 
	 * @return Template JSONObject with the color
	 */
	public static JSONObject replaceTemplateWithColors(JSONObject template, JSONObject colors) {
		Iterator<?> iter = template.keys();
		
		while(iter.hasNext()){
			String next = (String)iter.next();
			Object iterObject =  template.opt(next);
			
			// Only a key named "color" is a colour slot; any other object value is walked
			// recursively.
			if(next.equals("color")) {
				if(iterObject instanceof String)
					continue;
				else if(iterObject instanceof JSONObject){
					
					JSONObject colorObject = (JSONObject) iterObject;
					
					String newColor =  parseColorJson(colors, colorObject);
					
					try {
						// Replacing the value of the key being visited does not change the key
						// set, so the iterator stays valid. A null result removes the key, since
						// putOpt with null does that.
						template.putOpt("color", newColor);
					} catch (JSONException e) {
						Utils.Log.e("ColorsEngine class", "Error while removing color Json");
					}
				}
				else if (iterObject instanceof JSONArray){
					JSONArray iterArray = (JSONArray)iterObject;
					for(int j = 0; j < iterArray.length(); j++){
						JSONObject object = iterArray.optJSONObject(j);
						if(object != null)
							replaceTemplateWithColors(object, colors);
					}
				}
			}
			else if (iterObject instanceof JSONObject){
				replaceTemplateWithColors((JSONObject) iterObject, colors);
			}
		}
		
		return template;
	}
	
	/**
	 * This method will parse the color JSON object by executing the correct method of functionality
	 * 
	 * @param the color file
	 * @param the template file with the color property that needs to be changed with the actual color code
	 * 
	 * @return the change color or null if errors happen
	 */
	private static String parseColorJson(JSONObject colors, JSONObject colorObject) {
		
		String color = null;
		
		// Only the first entry of "_replace" is used. Its "param" names the AMS colour key.
		if(colorObject.has("_replace")){
			JSONArray replaceArray = colorObject.optJSONArray("_replace");
			JSONObject replaceObject = null;
			try {
				replaceObject =  replaceArray.getJSONObject(0);
			} catch (JSONException e) {
				Utils.Log.e("Color Engine Class" , "Error while retrieving the replace JSONObject");
			}
			if(replaceObject != null){
				String colorParam = replaceObject.optString("param");
				JSONArray params = replaceObject.optJSONArray("params");
				
				String amsColor = colors.optString(colorParam);
				
				// "fn" of "hsla" takes four numeric params; any other fn goes to t_hsla with a
				// number and two arrays. With no fn, params go to process_hsla, or the raw AMS
				// colour is used as is.
				if(replaceObject.has("fn")){
					if(replaceObject.optString("fn").equals("hsla")){
						double[] doubleParams = ColorHelper.returnDoubleParams(params);
						color = ColorHelper.hsla(amsColor,doubleParams[0], doubleParams[1], doubleParams[2], doubleParams[3]);
					}
					else {
						try {
							color = ColorHelper.t_hsla(amsColor, params.getDouble(0), params.getJSONArray(1), params.getJSONArray(2));
						} catch (JSONException e) {
							Utils.Log.e("Color Engine Class" , "Error while trying to call t_hsla function");
						}
					}
				}
				else if (params != null)
					color = ColorHelper.process_hsla(amsColor, params);
				else
					color = colors.optString(colorParam);
			}
		}
		else 
			color = null;
		
		return color;
	}
}
