/*
 * Reads a token as the first line of the file named by pName, decoded as UTF-8.
 */
package com.valrinex.protect;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// --- File extractor

/**
 * Implementation to retrieve a token from a file
 */
public class TokenFromFile extends TokenGetter {

  static final Logger LOG = LoggerFactory.getLogger(TokenFromFile.class);

  /** Constructor */
  public TokenFromFile() {
    super(TokenType.FILE);
  }

  @Override
  String getToken(String pName) throws ProtectException{
    File f = new File(pName);
    // A missing file is logged and answered with null rather than an exception.
    if (!f.exists()) {
      LOG.warn("File [" + f.getAbsolutePath() + "] not found");
      return null;
    }
    int count = 0;
    try {
      // Reads repeat with no delay. The first two IOExceptions are swallowed, and the third is
      // rethrown and then wrapped as a TOKEN_ACCESS ProtectException.
      while(true) {
        count++;
        try {
          return Files.readFirstLine(f, StandardCharsets.UTF_8);
        }catch(IOException e){
          if (count >= 3) {
            throw e;
          }
        }
      }
    }catch(Exception e){
      throw new ProtectException(ProtectException.Hint.TOKEN_ACCESS, "Error accessing token [" + pName + "]: " + e, e);
    }
  }

}
