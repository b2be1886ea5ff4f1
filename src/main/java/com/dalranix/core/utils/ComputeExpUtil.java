/*
 * Evaluates a small boolean language over integer literals without spaces or parentheses: the
 * string is split on || first, then on &&, then on a single comparison, recursing into each part.
 * So && binds tighter than ||.
 */
package com.dalranix.core.utils;

public class ComputeExpUtil {

	static final String ddy = "==";
	static final String dy = ">";
	static final String bq = "&&";
	static final String dyd = ">=";
	static final String xy = "<";
	static final String xyd = "<=";
	static final String hz = "||";

	public static Object compute(String exp) {
		
		// Example: "2>3||2>1&&3>4" splits into "2>3" (false) and "2>1&&3>4", whose "3>4" is false,
		// so the result is false.
		if (exp.contains(hz)) {
			String[] ss = exp.split("\\|\\|");
			for (String s : ss) {
				Object obj = compute(s);
				if(obj instanceof Boolean
						&& ((Boolean) obj).booleanValue()){	
					return true;
				}
			}
			return false;
		}else if (exp.contains(bq)) {
			// Stops at the first part that is not Boolean true and returns false.
			String[] ss = exp.split(bq);
			for (String s : ss) {
				Object obj = compute(s);
				if(obj instanceof Boolean
						&& ((Boolean) obj).booleanValue()){					
				}else{
					return false;
				}
			}
			return true;
		}

		else if (exp.contains(dyd)) {
			// >= and <= are tested before ==, > and <, since splitting "3>=3" on > would leave
			// "=3", which Integer cannot parse.
			String[] ss = exp.split(dyd);
			return new Integer(ss[0]) >= new Integer(ss[1]);
		} else if (exp.contains(xyd)) {
			String[] ss = exp.split(xyd);
			return new Integer(ss[0]) <= new Integer(ss[1]);
		} else if (exp.contains(ddy)) {
			String[] ss = exp.split(ddy);
			return Integer.valueOf(ss[0]).intValue() == Integer.valueOf(ss[1]).intValue();
		} else if (exp.contains(dy)) {
			String[] ss = exp.split(dy);
			return new Integer(ss[0]) > new Integer(ss[1]);
		} else if (exp.contains(xy)) {
			String[] ss = exp.split(xy);
			return new Integer(ss[0]) < new Integer(ss[1]);
		}
		throw new RuntimeException("not support for exp[" + exp + "].");
	}

	public static void main(String[] args) {
		System.out.println(ComputeExpUtil.compute("4>3&&4>2"));
		System.out.println(ComputeExpUtil.compute("2>1&&3>=3"));
		System.out.println(ComputeExpUtil.compute("2>3&&2>1||3>4"));
		System.out.println(ComputeExpUtil.compute("2>3||2>1&&3>4"));
		System.out.println(ComputeExpUtil.compute("4>3&&5>4&&7>6"));
	}
}
