/*
 * Command-line entry point that reads a chain definition from an XML file and saves it through the
 * application's ChainManager under a chosen application module. Arguments are parsed first, then
 * the metadata translator is loaded before the chain is built and saved.
 */
package com.quaretec.asu.metadata;

import com.quaretec.shr.metadata.Metadata;

import java.io.FileInputStream;

import org.xml.sax.InputSource;

/**
 * This class imports a chain from an XML file into
 * the database.  It is meant for internal use only. 
 */
public class Import {

    public Import() {
    }
    
    public static void printSyntax() {
    	System.out.println("Syntax:");
    	System.out.println("Import -file <filename> -appmoduleid <appmoduleid> [-cacheOnly]");
    	System.out.println("<filename>  path to the XML file you wish to import.");
    }
    
    public static void main(String[] args) throws Exception
    {
        String filename = null;
        boolean cacheOnly = false;
        // Used when -appmoduleid is not given; the same value goes to the Chain constructor and to
        // save.
        String app_module_id = "UNASSIGNED";
        
        for(int i=0; i<args.length; i++) {
            String arg = args[i];
            
            if ("-file".equals(arg)) {
                // The value comes from the next argument; reaching args.length means the flag was
                // last, e.g. "Import -file" fails here.
                i++;
                if (i == args.length) {
                    printSyntax();
                    throw new IllegalArgumentException(arg + " needs a value");
                }
                filename = args[i];
            }
            if ("-cacheOnly".equals(arg)) {
                cacheOnly = true;
            }
            // -help prints the syntax only; parsing continues and the import still runs.
            if ("-help".equals(arg)) {
                printSyntax();
            }
        	if ("-appmoduleid".equals(arg)) {
        		i++;
        		if (i == args.length) {
        			printSyntax();
        			throw new IllegalArgumentException(arg + " needs a value");
        		}
        		app_module_id = args[i];
        	}
        }
        
        try {
            Metadata meta = Metadata.getInstance(System.getProperty("application.name"));
            meta.loadTranslator(); 
            ChainManager mgr = (ChainManager)meta.getManager("ChainManager");
            
            Chain chn;
            // The stream is closed once the Chain has been built, before the save starts.
            try (FileInputStream fis = new FileInputStream(filename)) {
                chn = new Chain(new InputSource(fis), app_module_id);
            }
            chn.save(mgr, app_module_id);
            
        } catch(Exception e) {
            throw e; // the caller (and the exit status) learns that the import failed
        }
    }
    
}
