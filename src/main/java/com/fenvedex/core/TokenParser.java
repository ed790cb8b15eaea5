/*
 * Tokenizes the whole source once, up front, and then walks the token array with a single cursor.
 * index and current always move together, and current becomes null once index passes the end.
 * peek, matches, consumeIf and expect read or advance that cursor, and the parse helpers build on
 * them. When the input does not fit, they throw a UserException built by expectedError or
 * syntaxError.
 */
package com.fenvedex.core;

/**
 * Parse tokens with common utility functions.
 */
class TokenParser extends AbstractCompiler {

	final int dialect;
	final Token[] tokens;
	
	int index;
	final int tokenCount;
	Token current;

	/**
	 * With zero tokens, current stays null, so matches returns false and advance returns null from
	 * the very first call.
	 */
	TokenParser(Config config, TokenSource source, int dialect) {
		super(config);
		this.dialect = dialect;
		tokens = new Tokenizer(config, source, dialect).tokenize();
		
		tokenCount = tokens.length;
		if(tokenCount > 0) {
			current = tokens[0];
		}
	}

	
	final Token peek() {
		return current;
	}

	
	final boolean matches(int type) {
		return current != null && current.getType() == type;
	}
	

	/**
	 * Returns the token under the cursor and moves on. At the end, index keeps growing on repeated
	 * calls but current stays null, so each extra call just returns null.
	 */
	final Token advance() {
		Token current = this.current;

		this.current = ++index < tokenCount ? tokens[index] : null;
		return current;
	}


	final Token consumeIf(int type) {
		if(matches(type)) {
			return advance();
		} else {
			return null;
		}
	}

	/**
	 * The failure message depends on the expected type. It uses the current token's position, or
	 * syntaxError when the input has run out.
	 */
	final Token expect(int type) {
		Token token = consumeIf(type);
		
		if(token == null) {
			throw expectedError(type);
		} else {
			return token;
		}
	}


	/**
	 * Reads an identifier, then appends each part that follows a type-6 token to that same token.
	 * A part of type 51 is accepted only when dottedSuffix is true, and it ends the loop. With
	 * dottedSuffix false, the same token throws.
	 */
	final Token parseQualifiedName(boolean dottedSuffix) {
		Token base = parseIdentifier(true);
		
		// concatenate class name
		while(consumeIf(6) != null) {
			Token suffix = consumeIf(51);
			
			if(suffix == null) {
				suffix = parseIdentifier(true);
			} else if(!dottedSuffix) {
				throw suffix.error();
			}
			
			// The base token is changed in place, so the returned token carries the full text:
			// parts a, b and c become a.b.c.
			base.append(1, "." + suffix.getText(), suffix.getPosition());
			
			if(suffix.getType() == 51) break;
		}
		
		return base;
	}
	

	/**
	 * Each type-16 token must be followed by a closing ']' (type 17). Two such pairs give 2, and
	 * no leading type-16 token gives 0.
	 */
	final int parseArrayDims() {
		int dims = 0;
		while(consumeIf(16) != null) {
			expect(17);
			dims++;
		}
		return dims;
	}
	
	// =================================================================================
	// helpers

	final Token parseIdentifier(boolean allowKeywords) {
		if(allowKeywords) {
			// Any word, keyword or not, is accepted and retyped to 1, the identifier type; running
			// out of tokens or a token that is no word throws.
			Token token = advance();
			
			if(token == null) {
				throw syntaxError(" (identifier is expected)");
			}
			
			if(!Keywords.isIdentifier(token, dialect)) {
				throw token.error().append(" (expected identifier)");
			}
			
			// change token type to identifier
			token.setType(1);
			
			return token;
		} else {
			return expect(1);
		}
	}

	
	/**
	 * Checks the current token without consuming it, unlike expect.
	 */
	final void require(int type) {
		if(current == null || current.getType() != type) {
			throw expectedError(type);
		} 
	}


	/**
	 * Throws on any token still left, so calling it after a complete parse rejects trailing input.
	 */
	final void failIfError() {
		if(current != null) {
			throw current.error();
		}
	}


	final void requireToken() {
		if(current == null) {
			throw syntaxError("");
		} 
	}
	
	// =================================================================================

	UserException expectedError(int expectedType) {
		
		// An expected type with no case below gets the bare error with no hint appended.
		UserException error;
		if(current == null) {
			error = syntaxError(null);
		} else {
			error = current.error();
		}
		
		switch(expectedType) {
			case 1 : error.append(" (non keyword identifier is expected)"); break;
			case 81 : error.append(" (BY is expected)"); break;
			case 132 : error.append(" (SELECT is expected)"); break;
			case 110 : error.append(" (JOIN is expected)"); break;
			case 9 : error.append(" (',' is expected)"); break;
			case 73 : error.append(" (AND is expected)"); break;
			case 103 : error.append(" (FROM is expected)"); break;
			case 163 : error.append(" (SUBCLASSES is expected)"); break;
			case 14 : error.append(" ('(' is expected)"); break;
			case 15 : error.append(" (closing ')' is missing)"); break;
			case 17 : error.append(" (closing ']' is missing)"); break;
		}
		
		return error;
	}

	
	/**
	 * The "pos" property is always tokenCount, the end of the input, whatever the cursor position.
	 */
	final UserException syntaxError(String append) {
		return Messages.syntaxError.create().append(append).setProperty("pos", tokenCount);
	}

}
