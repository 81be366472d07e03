/*
 * Prints version details of the dartlib4agro library by reading the main attributes of each
 * classpath manifest whose URL points inside that jar. main passes getManifestAttributes a URL
 * filter and a callback that copies every attribute except Main-Class into one ordered map. It
 * then prints either a fixed set of three keys or, with -a, everything collected.
 */
package com.evlarix.agro;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class DartLibraryMain {

	/**
	 * Any argument other than -a ends the process with status 1 before any manifest is read.
	 */
	public   static void main(String[] args) {
		boolean all = false;
		
		for (String arg : args) {
			if ("-a".equals(arg)) {
				all = true;
			}
			else {
				System.err.println("?Invalid option: " + arg);
				System.exit(1);
			}
		}
		
		// Insertion order follows the order in which manifests are found, and a key repeated in a
		// later matching manifest overwrites the earlier value.
		final Map<String,String> result = new LinkedHashMap<>();
		
		Biconsumer<URL,EEither<IOException,Attributes>> consumer = new Biconsumer<URL, EEither<IOException,Attributes>>() {
			@Override
			public void accept(URL url, EEither<IOException, Attributes> eitherManifest) {
				if (eitherManifest.isRight()) {
					Attributes attrs = eitherManifest.right();
					for (Object key : attrs.keySet()) {
						Object value = attrs.get(key);
						String ks = key.toString();
						if (! "Main-Class".equals(ks)) {
							result.put(ks, value==null ? "" : value.toString());
						}
					}
				}
				else {
					System.err.println("Manifest Error: " + url);
					System.err.println(eitherManifest.left().getMessage());
				}
			}
		};

		try {
			Pred<URL> predicate = new Pred<URL>() {
				
				@Override
				public boolean test(URL url) {
					// Jar resource URLs take the form
					// jar:file:/path/dartlib4agro.jar!/META-INF/MANIFEST.MF, so the trailing !
					// limits matches to entries inside that jar.
					return url.toString().contains("/dartlib4agro.jar!");
				}
			};
			
			getManifestAttributes(DartLibraryMain.class.getClassLoader(), predicate, consumer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Collection<String> showKeys = result.keySet();
		if(! all) {
			// Listed keys are printed in this order, and any key absent from the map is skipped by
			// the null check below.
			showKeys = Arrays.asList("DartLibraryVersion", "Build-Date", "Built-By");
		}
		
		for (String k : showKeys) {
			String v = result.get(k);
			if (v != null) {
				System.out.println(k + ": " + v);
			}
		}
	}

	
	/**
	 * Each matching manifest produces exactly one callback, either its main attributes or the
	 * IOException raised while opening or parsing it.
	 */
	public static void getManifestAttributes(ClassLoader classLoader, Pred<URL> predicate, 
			Biconsumer<URL,EEither<IOException,Attributes>> consumer) throws IOException {
		Enumeration<URL>    resources;
		try {
			resources = classLoader.getResources("META-INF/MANIFEST.MF");
		} catch (IOException e) {
			throw e;
		}
		
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            if (predicate.test(url)) {
                try (InputStream in = url.openStream()) {
                	Manifest manifest = new Manifest(in);
                	Attributes mainAttributes = manifest.getMainAttributes();
                	
                	consumer.accept(url, EEither.right(mainAttributes));
                }
                catch (IOException e) {
                	// A failed manifest is reported to the consumer, and the loop goes on to the
                	// remaining resources.
                	consumer.accept(url, EEither.left(e));
                }
            }
        }
	}
	
	static interface Pred<T> {
		boolean test(T t) ;
	}
		
	static interface Biconsumer<T,U> {
		void accept(T t, U u);
	}
	
	static class EEither<L,R> {
		private final L left;
		private final R right;
		
		public static <L,R> EEither<L,R> left(L v) {
			return new EEither<>(v,null);
		}
		public static <L,R> EEither<L,R> right(R v) {
			return new EEither<>(null,v);
		}

		protected EEither(L left, R right) {
			super();
			this.left = left;
			this.right = right;
		}

		@Override
		public String toString() {
			return left != null ? "Left:" + left : "Right:" + right;
		}
		
		public L left() {
			return left;
		}
		public boolean isLeft() {
			return left != null;
		}
		public R right() {
			return right;
		}
		public boolean isRight() {
			// Only left is tested, so an instance holding two nulls counts as right.
			return left == null;
		}

	}
}
