package com.weldenor.gdserver.service.impl;

import belrabex.HTTPClient.RandomGenerator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Session tokens this node hands out for its own proxy checks; each is accepted once.
 */
@Component
public class HttpProxySessions {

	private RandomGenerator randomGenerator = new RandomGenerator();
	private Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

	public String generate() {
		String session = randomGenerator.generate();
		sessions.add(session);
		return session;
	}

	public boolean authorize(String session) {
		return sessions.remove(session);
	}
}
