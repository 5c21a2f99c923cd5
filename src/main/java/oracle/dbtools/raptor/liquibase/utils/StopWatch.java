/*
 * Times an action and its steps, writing aligned lines to a StringBuilder or, when that is null,
 * to System.out. The constructor starts the clock and writes the action label. split adds one line
 * per step with the time since the previous split, and end writes the total since start. The three
 * times are static, so all instances share them and a new StopWatch restarts them for all.
 */
package oracle.dbtools.raptor.liquibase.utils;

public class StopWatch {

	String action = ""; 
	boolean isSplit = false;
	
	static long startTime;
	static long splitTime;
	static long endTime;	
	
	public StopWatch(String action, StringBuilder sb) {
		this.action = action;
		start(sb);
	}

	public StringBuilder end(StringBuilder sb) {
	 	 
	 	 endTime = System.currentTimeMillis();
       // After a split, end writes an End line and the total with the full label, because split
       // lines now follow the label that start wrote.
       if (isSplit) {
    	   String line = String.format("%1$-40s %2$10s", "[" + action + "]: " , (endTime - startTime) + " ms");
    	   if (sb != null) {
    		   sb.append("                 End\n");
    		   sb.append(line+ "\n");
    	   }
    	   else {
    		   System.out.println("                 End");
    		   System.out.println(line );
    	   }	 
       }
       else {
    	   // Pads so the time lines up after the "[action]: " prefix that start wrote; a longer
    	   // action keeps a width of one.
    	   String line = String.format("%1$-" + Math.max(1, 36-action.length()) + "s %2$10s", "" , (endTime - startTime) + " ms");
    	   if (sb != null) {
    		   sb.append(line+ "\n");
    	   }
    	   else {
    		   System.out.println(line );
    	   }	 
       }
       return sb;
	}
	
	public StringBuilder split(String tag, StringBuilder sb) {
		if (!isSplit) {
			isSplit = true;
			if (sb != null) {
				sb.append("\n                 Executing\n");
			}
			else {
				System.out.println("\n                 Executing");
			}
		}
		endTime = System.currentTimeMillis();
		// Each step's time runs from the previous split, or from start for the first; splitTime
		// moves forward after the line is written.
		String line = String.format("%1$-40s %2$10s", "[" + tag + "]: " , (endTime - splitTime) + " ms");
		if (sb != null) {
			sb.append(line+ "\n");
		}
		else {
			System.out.println(line );
		}
		splitTime = endTime;
		return sb;
	}
	
	   public StringBuilder start(StringBuilder sb) {
		 
		 startTime = System.currentTimeMillis();	        
		 splitTime = System.currentTimeMillis();
		 endTime = System.currentTimeMillis();
		 if (sb != null) {
			 sb.append("[" + action + "]: ");	    		  		    		
		 }
		 else {
			 System.out.print("[" + action + "]: ");	    		  		    		
		 }

		 return sb;
	   }
}
