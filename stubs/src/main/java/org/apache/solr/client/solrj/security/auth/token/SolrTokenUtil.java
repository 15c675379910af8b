/*
 * Stand-in, not Luna's code: a vendor's Solr security class that no package registry serves.
 * On a secured cluster it puts a Solr delegation token into the job's credentials; the SolrCloud
 * here is not secured, so a job needs no token and there is nothing to add. It is on the compile
 * classpath and the launcher's classpath, and is left out of the product jar.
 */
package org.apache.solr.client.solrj.security.auth.token;

import org.apache.hadoop.mapreduce.Job;

public class SolrTokenUtil {

  private SolrTokenUtil() {
  }

  public static void initCredentials(Job job, String zkQuorum) {
    // An unsecured SolrCloud issues no tokens: the job's credentials stay as they are.
  }
}
