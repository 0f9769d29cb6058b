/*
 * Sends mail over SMTP with Spring's JavaMailSenderImpl, either at once or through an in-memory
 * priority queue drained by one background task. initialize submits that task to the injected
 * executor, so setTaskExecutor must have run first. The task takes one message at a time, tries
 * it, requeues it on failure up to tryCount times, and sleeps workerSleepTime after each message.
 * Urgent messages leave the queue before non-urgent ones. doSend maps a Message's subject, text,
 * recipients by type and attachments onto a MimeMessageHelper.
 */
package com.weldenor.gdserver.util;

import com.weldenor.gdserver.service.MailingService;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import javax.activation.DataSource;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class MailGate implements MailingService {
	
	public static class Message implements Comparable<Message> {

		private String subject;
		private String from;
		private String text;
		
		public static class Attachment {
			private String name;
			private DataSource content;
			
			public Attachment() {
			}
			
			public Attachment(String name, DataSource content) {
				this.name = name;
				this.content = content;
			}
			
			public String getName() {
				return name;
			}
			
			public void setName(String name) {
				this.name = name;
			}
			
			public DataSource getContent() {
				return content;
			}
			
			public void setContent(DataSource content) {
				this.content = content;
			}
			
		}

		private List<Attachment> attachments = new ArrayList<Attachment>();
		private Map<RecipientType, List<String>> recipients = new HashMap<RecipientType, List<String>>();
		private boolean html = false;
		/**
		 * New messages are urgent unless setUrgent(false) is called, which lets them wait behind
		 * urgent ones.
		 */
		private boolean urgent = true;
		/**
		 * Count of failed attempts, read and incremented only by the worker loop in initialize.
		 */
		private int failures;
		
		public String getSubject() {
			return subject;
		}
		
		public void setSubject(String subject) {
			this.subject = subject;
		}
		
		public String getFrom() {
			return from;
		}
		
		public void setFrom(String from) {
			this.from = from;
		}
		
		public String getText() {
			return text;
		}
		
		public void setText(String text) {
			this.text = text;
		}
		
		/**
		 * Returns a copy, so adding to the result leaves the message unchanged, whereas
		 * setAttachments keeps the caller's list itself.
		 */
		public List<Attachment> getAttachments() {
			return new ArrayList<Attachment>(attachments);
		}
		
		public void setAttachments(List<Attachment> attachments) {
			this.attachments = attachments;
		}
		
		public void addAttachment(Attachment attachment) {
			attachments.add(attachment);
		}
		
		public void setRecipients(Map<RecipientType, List<String>> recipients) {
			this.recipients = recipients;
		}
		
		/**
		 * Copies only the map; the address lists inside are still shared with the message.
		 */
		public Map<RecipientType, List<String>> getRecipients() {
			return new HashMap<RecipientType, List<String>>(recipients);
		}
		
		/**
		 * HTML bodies and attachments both need a multipart message; doSend passes this flag to
		 * the MimeMessageHelper constructor.
		 */
		public boolean isMultipart() {
			return html || !attachments.isEmpty();
		}
		
		/**
		 * Creates the list for a recipient type on first use; duplicate addresses are kept.
		 */
		public void addRecipient(RecipientType recipientType, String address) {
			List<String> addresses = recipients.get(recipientType);
			if (addresses == null) {
				addresses = new ArrayList<String>();
				recipients.put(recipientType, addresses);
			}
			addresses.add(address);
		}

		public boolean isHtml() {
			return html;
		}

		public void setHtml(boolean html) {
			this.html = html;
		}

		public boolean isUrgent() {
			return urgent;
		}

		public void setUrgent(boolean urgent) {
			this.urgent = urgent;
		}
		
		@Override
		public int compareTo(Message o) {
			// Boolean.compareTo ranks true after false and the minus sign reverses that, so urgent
			// messages come first; messages of equal urgency have no set order among themselves.
			return -Boolean.valueOf(urgent).compareTo(o.urgent);
		}

		@Override
		public String toString() {
			// A null from prints as [system]; the sender header itself always comes from mail.from
			// in doSend.
			return MessageFormat.format("from {0}, to {1}, subject {2}", 
					from != null ? from : "[system]", recipients, subject);
		}
		
	}
	
	private static Logger log = Logger.getLogger(MailGate.class);
	
	@Value("${mail.host:localhost}")
	private String host;
	
	@Value("${mail.from:noreply@mailer.example}")
	private String from;
	
	/**
	 * send(MailNotification) splits this on commas and trims each entry.
	 */
	@Value("${mail.notification.recipients}")
	private String notificationRecipients;
	
	/**
	 * Pause after every processed message, whether it was sent or not.
	 */
	@Value("${mail.worker.sleep[ms]:10000}")
	private long workerSleepTime;
	
	/**
	 * Retries allowed after the first failure; the default 3 gives four attempts in total.
	 */
	@Value("${mail.worker.try.count:3}")
	private int tryCount;
	
	private ThreadPoolTaskExecutor taskExecutor;
	/**
	 * Shared by sending threads and the worker; take blocks until a message is queued.
	 */
	private PriorityBlockingQueue<Message> queue = new PriorityBlockingQueue<Message>();
	private boolean isRunning = true;
	
	public MailGate() {
	}
	
	@Autowired
	@Required
	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
	
	@PostConstruct
	public void initialize() {
		taskExecutor.execute(new Runnable() {
			
			private String getName() {
				return MailGate.class.getSimpleName() + "." + getClass().getSimpleName(); 
			}
			
			@Override
			public void run() {
				
				log.debug("Starting " + getName());
				
				try {
					
					while (isRunning) {
						try {
							
							final Message message = queue.take();
							
							if (!doSend(message)) {
								// The post-increment compares the count from before this failure:
								// with tryCount 3 the checks see 0, 1 and 2 and requeue, then see
								// 3 and drop the message after its fourth attempt.
								if (message.failures++ < tryCount) {
									// A requeued message goes back into priority order, so a
									// failing urgent message can be retried ahead of waiting
									// non-urgent ones.
									queue.add(message);
									log.debug("Will try to send message " + message + " later");
								} else {
									log.warn("Message " + message + " rejected");
								}
							}
							
							Thread.sleep(workerSleepTime);

						} catch (InterruptedException e) {
							// Do nothing
						} catch (Throwable e) {
							log.warn("Error trying to send mail notification: " + e.getMessage());
						}
					}
				} finally {
					log.debug("Stopped " + getName());
				}
			}
		});
	}
	
	@PreDestroy
	private void shutdown() {
		// The worker sees this only when it next reaches the top of its loop, after its current
		// take and sleep return.
		isRunning = false;
	}

	/**
	 * Queues the notice as an urgent message to the recipients of mail.notification.recipients.
	 */
	@Override
	public void send(MailNotification mailNotification) {
		Message message = new Message();
		message.setSubject(mailNotification.getSubject());
		message.setText(mailNotification.getText());
		// Each comma-separated entry becomes a TO recipient, and a blank entry after trimming is
		// still added.
		for (String recipient : notificationRecipients.split(",")) {
			message.addRecipient(RecipientType.TO, recipient.trim());
		}
		send(message);
	}

	public void send(Message ...message) {
		send(Arrays.asList(message));
	}
	
	public void send(List<Message> messages) {
		queue.addAll(messages);
	}
	
	/**
	 * Sends on the caller's thread without queueing or retry; false means a MessagingException or
	 * MailException was caught.
	 */
	public boolean sendSynchronously(Message message) {
		return doSend(message);
	}
	
	private boolean doSend(final Message message) {
		try {
			
			log.info("Sending message " + message);
			
			// A new sender is built per message from the configured host. MessagingException and
			// the sender's MailException yield false; other exceptions propagate.
			final JavaMailSenderImpl sender = new JavaMailSenderImpl();
			
			sender.setHost(host);
			
			MimeMessage msg = sender.createMimeMessage();
			
			final MimeMessageHelper helper = new MimeMessageHelper(msg, message.isMultipart());
			
			// The header uses the configured mail.from value, not Message.from.
			helper.setFrom(from);

			addRecipients(helper, message);
			
			helper.setSubject(message.getSubject());
			helper.setText(message.getText(), message.isHtml());
			
			addAttachments(helper, message);

			sender.send(msg);
			
			log.info("Sent message successfully....");	
		} catch (MessagingException | MailException ex) {
			log.warn(String.format("Failed to send message %s, error is %s.", message, ex.getMessage()));
			
			return false;
		}

		return true;
	}
	
	
	/**
	 * Iterates a copy of the recipient map, so an empty map adds no recipients.
	 */
	private void addRecipients(final MimeMessageHelper helper, Message message) throws MessagingException {
		for (Map.Entry<RecipientType, List<String>> entry : message.getRecipients().entrySet()) {
			for (String recipient : entry.getValue()) {
				addRecipient(helper, entry.getKey(), recipient);
			}
		}
	}
	
	private void addRecipient(final MimeMessageHelper helper, RecipientType recipientType, String recipient) 
		throws MessagingException 
	{
		// Any type other than CC and BCC, TO included, becomes a To address.
		if (recipientType == RecipientType.CC) {
			helper.addCc(address(recipient));
		} else if (recipientType == RecipientType.BCC) {
			helper.addBcc(address(recipient));
		} else {
			helper.addTo(address(recipient));
		}
	}
	
	/**
	 * Splits text of the form name <mailbox> at the last '<' and the last '>'. The trimmed part
	 * before '<' becomes the personal name, the part between becomes the address, and anything
	 * after '>' is dropped. Text without '<' is used whole with an empty personal name. A '>' that
	 * is missing or comes before the '<' raises AddressException.
	 */
	private InternetAddress address(String emailAddress) throws AddressException {
		String personal = "";
		String email;
		
		int ltIndex = emailAddress.lastIndexOf('<');
		
		if (ltIndex == -1) {
			email = emailAddress;
		} else {
			int gtIndex = emailAddress.lastIndexOf('>');
			if (gtIndex == -1 || gtIndex < ltIndex) {
				throw new AddressException("invalid email address " + emailAddress);
			}
			
			personal = emailAddress.substring(0, ltIndex).trim();
			email = emailAddress.substring(ltIndex + 1, gtIndex);
		}
		
		try {
			// UTF-8 encodes the personal name; every JVM must support that charset.
			return new InternetAddress(email, personal, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}		
	}
	
	private void addAttachments(final MimeMessageHelper helper, Message message) throws MessagingException {
		// Attachments are added by name with their DataSource, which needs the multipart helper
		// that isMultipart requests whenever attachments exist.
		if (!message.getAttachments().isEmpty()) {
			for (Message.Attachment attachment : message.getAttachments()) {
				helper.addAttachment(attachment.getName(), attachment.getContent());
			}
		}
	}

}
