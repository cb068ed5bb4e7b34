/*
 * Bean for four test fields, plus a main method that replaces each brace-enclosed token in a
 * sample string with a fixed text and prints the result.
 */
package com.pelnetro.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test {
    
    String testChar;
    String testVarchar;
    Integer testNumber;
    String testClob;

    public String getTestChar() {
        return testChar;
    }

    public void setTestChar(String testChar) {
        this.testChar = testChar;
    }

    public String getTestVarchar() {
        return testVarchar;
    }

    public Integer getTestNumber() {
        return testNumber;
    }

    public void setTestNumber(Integer testNumber) {
        this.testNumber = testNumber;
    }

    public void setTestVarchar(String testVarchar) {
        this.testVarchar = testVarchar;
    }

    public String getTestClob() {
        return testClob;
    }

    public void setTestClob(String testClob) {
        this.testClob = testClob;
    }
    
    public static void main(String args[]){
        String str = "dfdfdj中在{16}在{19}在d";
        
        // Group 1 captures the token text between the braces, without the braces themselves.
        Pattern p = Pattern.compile("\\{([^\\}]+)\\}");
        Matcher m = p.matcher(str);
        while(m.find()){
             // replaceAll swaps every copy of the token at once while the matcher keeps scanning
             // the unchanged original, so {16} and {19} both become gg.
             str = str.replaceAll("\\{"+m.group(1)+"\\}", "gg");
        }
        System.out.println(str);
    }

}
