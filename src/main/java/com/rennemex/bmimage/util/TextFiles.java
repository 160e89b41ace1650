/*
 * Reads text from a Reader or from a file path into one string, joining lines with newlines.
 * Failures are printed and give null rather than throwing. readFile also returns null when the
 * path is not an existing regular file.
 */
package com.rennemex.bmimage.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class TextFiles {
    public static String readAll(Reader reader){
        String content=null;
        BufferedReader bufferedReader=null;
        try {
            bufferedReader=new BufferedReader(reader);
            StringBuilder sb=new StringBuilder();
            String line;
            while( (line=bufferedReader.readLine())!=null){
                // Separators go only between lines, so the final line break is dropped and \r\n
                // becomes \n; for example, "a\r\nb\n" reads as "a\nb".
                if(sb.length()>0){
                    sb.append("\n");
                }
                sb.append(line);
            }
            content=sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(bufferedReader!=null){
                try {
                    // Closing the BufferedReader also closes the Reader it wraps.
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    public static String readFile(String fullfilePath) {
        File file=new File(fullfilePath);
        String content=null;
        if(file.exists()&&file.isFile()){
            FileReader reader=null;
            try {
                // FileReader decodes with the platform default charset.
                reader=new FileReader(file);
                content=readAll(reader);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }finally {
                if(reader!=null){
                    try {
                        // readAll has already closed this reader, and closing it a second time has
                        // no further effect.
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return content;
    }
}
