package com.soltevo.common.jaxb.plugin;

import com.sun.codemodel.JClass;
import com.sun.tools.xjc.Options;
import com.sun.tools.xjc.Plugin;
import com.sun.tools.xjc.outline.ClassOutline;
import com.sun.tools.xjc.outline.Outline;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * JAXB plugin that marks the generated classes with the GWT
 * <code>IsSerializable</code> interface.
 */
public class GWTSerializablePlugin extends Plugin {

    /**
     * The command line switch that needs to be used in order
     * to invoke this feature.
     */
    @Override
    public String getOptionName() {
            // XJC matches this against the switch given with a leading dash, as in
            // -Xgwt-serializable.
            return "Xgwt-serializable";
    }

    /**
     * Description of what this plugin's command line switch is.
     */
    @Override
    public String getUsage() {
            return "  -Xgwt-serializable :  mark classes with GWT IsSerializable";
    }


    @Override
    public boolean run(
    	Outline model, Options options, ErrorHandler errorHandler)
    	throws SAXException {
    	JClass marker = model.getCodeModel().ref("com.google.gwt.user.client.rpc.IsSerializable");

    	for (ClassOutline co : model.getClasses()) {
	        // Interfaces in the outline are skipped, because only classes receive the marker
	        // interface.
	        if (co.implClass.isClass()) {
	        	co.implClass._implements(marker);
	        }
	    }
    	// Returning true reports success to XJC.
    	return true;
    }
}
