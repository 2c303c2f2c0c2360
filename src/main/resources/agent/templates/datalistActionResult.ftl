<pre style="white-space: pre-wrap">${(content!"")?html}</pre>
